/* Lowercase hex of a byte array. */
package net.garnolia.client.util;

import java.util.HexFormat;

public final class Hex {
    private Hex() {
    }

    public static String encode(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
