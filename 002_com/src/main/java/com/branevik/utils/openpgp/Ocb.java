/*
 * OCB mode (RFC 7253) over a 128-bit block cipher with a 128-bit tag, as OpenPGP uses it (15-octet
 * nonce; any nonce up to 15 octets works). Decryption streams in whole blocks through update;
 * finish takes the rest, a last partial block included, and compares the tag.
 */
package com.branevik.utils.openpgp;

import java.security.MessageDigest;

final class Ocb implements Aead.Mode {

	private final Ciphers.BlockCipher c;
	private final byte[] lStar, lDollar;
	private final byte[][] l = new byte[64][];
	private final byte[] offset = new byte[16], checksum = new byte[16];
	private byte[] adHash;
	private long i;

	Ocb(Ciphers.BlockCipher c) {
		this.c = c;
		lStar = new byte[16];
		c.encrypt(lStar, 0, lStar, 0);
		lDollar = dbl(lStar);
		l[0] = dbl(lDollar);
		for (int j = 1; j < l.length; j++) l[j] = dbl(l[j - 1]);
	}

	/** Doubling in GF(2^128). */
	static byte[] dbl(byte[] s) {
		byte[] d = new byte[16];
		for (int j = 0; j < 16; j++) d[j] = (byte) (s[j] << 1 | (j < 15 ? (s[j + 1] & 0xff) >>> 7 : 0));
		if (s[0] < 0) d[15] ^= (byte) 0x87;
		return d;
	}

	private static void xor(byte[] a, byte[] b, int off) {
		for (int j = 0; j < 16; j++) a[j] ^= b[off + j];
	}

	public int nonceSize() {
		return 15;
	}

	public int tagSize() {
		return 16;
	}

	public void start(byte[] nonce, byte[] ad) {
		byte[] nb = new byte[16];
		System.arraycopy(nonce, 0, nb, 16 - nonce.length, nonce.length);
		nb[15 - nonce.length] |= 1;   // the tag length (128 mod 128) leaves the top bits zero
		int bottom = nb[15] & 0x3f;
		nb[15] &= (byte) 0xc0;
		byte[] st = new byte[24];
		c.encrypt(nb, 0, st, 0);
		for (int j = 0; j < 8; j++) st[16 + j] = (byte) (st[j] ^ st[j + 1]);
		int bs = bottom / 8, sh = bottom % 8;
		for (int j = 0; j < 16; j++)
			offset[j] = (byte) (st[j + bs] << sh | (sh == 0 ? 0 : (st[j + bs + 1] & 0xff) >>> (8 - sh)));
		java.util.Arrays.fill(checksum, (byte) 0);
		i = 0;
		adHash = hash(ad == null ? new byte[0] : ad);
	}

	private byte[] hash(byte[] a) {
		byte[] sum = new byte[16], off = new byte[16], t = new byte[16];
		int full = a.length / 16;
		for (int k = 1; k <= full; k++) {
			xor(off, l[Long.numberOfTrailingZeros(k)], 0);
			System.arraycopy(off, 0, t, 0, 16);
			xor(t, a, (k - 1) * 16);
			c.encrypt(t, 0, t, 0);
			xor(sum, t, 0);
		}
		int r = a.length % 16;
		if (r > 0) {
			xor(off, lStar, 0);
			byte[] p = new byte[16];
			System.arraycopy(a, full * 16, p, 0, r);
			p[r] = (byte) 0x80;
			xor(p, off, 0);
			c.encrypt(p, 0, p, 0);
			xor(sum, p, 0);
		}
		return sum;
	}

	/** Whole blocks; the checksum is taken over the plaintext. */
	private void blocks(byte[] in, int off, int len, byte[] out, int outOff, boolean enc) {
		byte[] t = new byte[16];
		for (int k = 0; k + 16 <= len; k += 16) {
			xor(offset, l[Long.numberOfTrailingZeros(++i)], 0);
			System.arraycopy(offset, 0, t, 0, 16);
			xor(t, in, off + k);
			if (enc) {
				xor(checksum, in, off + k);
				c.encrypt(t, 0, t, 0);
			} else c.decrypt(t, 0, t, 0);
			xor(t, offset, 0);
			if (!enc) xor(checksum, t, 0);
			System.arraycopy(t, 0, out, outOff + k, 16);
		}
	}

	/** The last partial block (r octets at off) and the tag. */
	private byte[] last(byte[] in, int off, int r, byte[] out, int outOff, boolean enc) {
		if (r > 0) {
			xor(offset, lStar, 0);
			byte[] pad = new byte[16];
			c.encrypt(offset, 0, pad, 0);
			byte[] p = new byte[16];
			for (int j = 0; j < r; j++) {
				out[outOff + j] = (byte) (in[off + j] ^ pad[j]);
				p[j] = enc ? in[off + j] : out[outOff + j];
			}
			p[r] = (byte) 0x80;
			xor(checksum, p, 0);
		}
		byte[] t = checksum.clone();
		xor(t, offset, 0);
		xor(t, lDollar, 0);
		c.encrypt(t, 0, t, 0);
		xor(t, adHash, 0);
		return t;
	}

	/** Whole blocks only; the Reader hands them so. */
	public int update(byte[] in, int off, int len, byte[] out, int outOff) {
		blocks(in, off, len, out, outOff, false);
		return len;
	}

	public int finish(byte[] in, int off, int len, byte[] tag, int tagOff, byte[] out, int outOff) throws PgpException {
		int full = len & ~15;
		blocks(in, off, full, out, outOff, false);
		byte[] t = last(in, off + full, len - full, out, outOff + full, false);
		if (!MessageDigest.isEqual(t, java.util.Arrays.copyOfRange(tag, tagOff, tagOff + 16))) throw new Aead.BadTag("OCB");
		return len;
	}

	public byte[] encrypt(byte[] nonce, byte[] ad, byte[] pt) {
		start(nonce, ad);
		byte[] out = new byte[pt.length + 16];
		int full = pt.length & ~15;
		blocks(pt, 0, full, out, 0, true);
		System.arraycopy(last(pt, full, pt.length - full, out, full, true), 0, out, pt.length, 16);
		return out;
	}
}
