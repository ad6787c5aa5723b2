package net.velledex.xdr;

import java.util.Arrays;

/**
 * An XDR (RFC 4506) buffer: big-endian 4-byte units. Built over received bytes it is read from the
 * start; built with a capacity it is written and grows as needed. toByteArray returns the bytes
 * held (received or written).
 */
public final class Xdr {
  private byte[] buf;
  private int pos;
  private int limit;

  /** Reads the given bytes from the start. */
  public Xdr(byte[] data) {
    buf = data;
    limit = data.length;
  }

  /** An empty buffer to write into. */
  public Xdr(int capacity) {
    buf = new byte[Math.max(capacity, 16)];
  }

  public int position() {
    return pos;
  }

  public int getInt() throws XdrException {
    need(4);
    int v = ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
    pos += 4;
    return v;
  }

  /** Variable-length opaque data of at most max bytes: length, bytes, padding to 4. */
  public byte[] getOpaque(int max) throws XdrException {
    int len = getInt();
    if (len < 0 || len > max) {
      throw new XdrException("opaque of " + (len & 0xffffffffL) + " bytes exceeds " + max);
    }
    need(len + pad(len));
    byte[] b = Arrays.copyOfRange(buf, pos, pos + len);
    pos += len + pad(len);
    return b;
  }

  /** The bytes after the current position, as a new buffer to read. */
  public Xdr sliceRemaining() {
    return new Xdr(Arrays.copyOfRange(buf, pos, limit));
  }

  public void putInt(int v) {
    ensure(4);
    buf[pos++] = (byte) (v >>> 24);
    buf[pos++] = (byte) (v >>> 16);
    buf[pos++] = (byte) (v >>> 8);
    buf[pos++] = (byte) v;
    limit = Math.max(limit, pos);
  }

  /** Appends bytes as they are, with no length or padding. */
  public void putRaw(byte[] b, int off, int len) {
    ensure(len);
    System.arraycopy(b, off, buf, pos, len);
    pos += len;
    limit = Math.max(limit, pos);
  }

  public void putOpaque(byte[] b) {
    putInt(b.length);
    putRaw(b, 0, b.length);
    putRaw(new byte[4], 0, pad(b.length));
  }

  public byte[] toByteArray() {
    return Arrays.copyOf(buf, limit);
  }

  /** len bytes from offset off. */
  public byte[] toByteArray(int off, int len) {
    return Arrays.copyOfRange(buf, off, off + len);
  }

  private static int pad(int len) {
    return -len & 3;
  }

  private void need(int n) throws XdrException {
    if (n > limit - pos) {
      throw new XdrException("need " + n + " bytes at offset " + pos + ", " + (limit - pos) + " left");
    }
  }

  private void ensure(int n) {
    if (pos + n > buf.length) {
      buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
    }
  }
}
