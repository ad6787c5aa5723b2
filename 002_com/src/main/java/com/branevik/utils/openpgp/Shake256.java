/*
 * SHAKE256 (FIPS 202) for SLH-DSA, on BouncyCastle's SHAKEDigest: absorb with update, squeeze
 * with out (repeated calls continue the output), reset to start again.
 */
package com.branevik.utils.openpgp;

import org.bouncycastle.crypto.digests.SHAKEDigest;

final class Shake256 {

	private final SHAKEDigest d = new SHAKEDigest(256);

	/** outLen octets of SHAKE256 over the parts in order. */
	static byte[] hash(int outLen, byte[]... parts) {
		Shake256 s = new Shake256();
		for (byte[] p : parts) s.update(p);
		byte[] o = new byte[outLen];
		s.out(o, 0, outLen);
		return o;
	}

	void reset() {
		d.reset();
	}

	void update(byte[] b) {
		d.update(b, 0, b.length);
	}

	void update(byte[] b, int off, int len) {
		d.update(b, off, len);
	}

	void out(byte[] o, int off, int len) {
		d.doOutput(o, off, len);
	}
}
