/*
 * EAX mode (Bellare, Rogaway, Wagner) over a 128-bit block cipher, as OpenPGP uses it: 16-octet
 * nonce and tag. N' = OMAC0(nonce), H' = OMAC1(ad), C = CTR under N', tag = N' ^ H' ^ OMAC2(C).
 * Decryption streams: the ciphertext goes into OMAC2 as it is decrypted, and finish compares the
 * tag.
 */
package com.branevik.utils.openpgp;

import java.security.MessageDigest;

final class Eax implements Aead.Mode {

	private final Ciphers.BlockCipher c;
	private final byte[] k1, k2;
	private final byte[] ctr = new byte[16], ks = new byte[16];
	private int ksPos;
	private byte[] n, h;
	private Omac mac;

	Eax(Ciphers.BlockCipher c) {
		this.c = c;
		byte[] l = new byte[16];
		c.encrypt(l, 0, l, 0);
		k1 = Ocb.dbl(l);
		k2 = Ocb.dbl(k1);
	}

	public int nonceSize() {
		return 16;
	}

	public int tagSize() {
		return 16;
	}

	/** OMAC^t: CMAC over the block [t] followed by the data, fed as it comes. */
	private final class Omac {
		private final byte[] x = new byte[16], buf = new byte[16];
		private int len = 16;

		Omac(int t) {
			buf[15] = (byte) t;
		}

		void update(byte[] b, int off, int n) {
			for (int i = off; i < off + n; i++) {
				if (len == 16) {   // a block is processed only once more data follows it
					for (int j = 0; j < 16; j++) x[j] ^= buf[j];
					c.encrypt(x, 0, x, 0);
					len = 0;
				}
				buf[len++] = b[i];
			}
		}

		byte[] doFinal() {
			byte[] k = len == 16 ? k1 : k2;
			if (len < 16) {
				buf[len] = (byte) 0x80;
				for (int j = len + 1; j < 16; j++) buf[j] = 0;
			}
			for (int j = 0; j < 16; j++) x[j] ^= buf[j] ^ k[j];
			c.encrypt(x, 0, x, 0);
			return x;
		}
	}

	private byte[] omac(int t, byte[] data) {
		Omac m = new Omac(t);
		if (data != null) m.update(data, 0, data.length);
		return m.doFinal();
	}

	public void start(byte[] nonce, byte[] ad) {
		n = omac(0, nonce);
		h = omac(1, ad);
		System.arraycopy(n, 0, ctr, 0, 16);
		ksPos = 16;
		mac = new Omac(2);
	}

	private void ctr(byte[] in, int off, int len, byte[] out, int outOff) {
		for (int i = 0; i < len; i++) {
			if (ksPos == 16) {
				c.encrypt(ctr, 0, ks, 0);
				for (int j = 15; j >= 0 && ++ctr[j] == 0; j--) ;
				ksPos = 0;
			}
			out[outOff + i] = (byte) (in[off + i] ^ ks[ksPos++]);
		}
	}

	private byte[] tag() {
		byte[] t = mac.doFinal();
		for (int j = 0; j < 16; j++) t[j] ^= n[j] ^ h[j];
		return t;
	}

	public int update(byte[] in, int off, int len, byte[] out, int outOff) {
		mac.update(in, off, len);
		ctr(in, off, len, out, outOff);
		return len;
	}

	public int finish(byte[] in, int off, int len, byte[] tag, int tagOff, byte[] out, int outOff) throws PgpException {
		int w = update(in, off, len, out, outOff);
		if (!MessageDigest.isEqual(tag(), java.util.Arrays.copyOfRange(tag, tagOff, tagOff + 16))) throw new Aead.BadTag("EAX");
		return w;
	}

	public byte[] encrypt(byte[] nonce, byte[] ad, byte[] pt) {
		start(nonce, ad);
		byte[] out = new byte[pt.length + 16];
		ctr(pt, 0, pt.length, out, 0);
		mac.update(out, 0, pt.length);
		System.arraycopy(tag(), 0, out, pt.length, 16);
		return out;
	}
}
