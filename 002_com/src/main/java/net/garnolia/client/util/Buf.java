/*
 * A read cursor over a byte array holding SMB2 structures, which are little-endian.
 */
package net.garnolia.client.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Buf {
    private final ByteBuffer b;

    public Buf(byte[] data) {
        b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int remaining() {
        return b.remaining();
    }

    public long readLong() {
        return b.getLong();
    }

    /** The next 16 bytes, copied. */
    public byte[] readRaw16() {
        byte[] r = new byte[16];
        b.get(r);
        return r;
    }
}
