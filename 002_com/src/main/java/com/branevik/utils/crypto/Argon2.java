/*
 * Argon2 (RFC 9106) on BouncyCastle's Argon2BytesGenerator. type: 0 Argon2d, 1 Argon2i,
 * 2 Argon2id; version 0x13; secret and ad may be null.
 */
package com.branevik.utils.crypto;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public final class Argon2 {

	private Argon2() {
	}

	public static byte[] hash(int type, int version, byte[] pw, byte[] salt, byte[] secret, byte[] ad, int t, int memKiB, int p, int outLen) {
		Argon2Parameters.Builder b = new Argon2Parameters.Builder(type).withVersion(version).withSalt(salt)
				.withIterations(t).withMemoryAsKB(memKiB).withParallelism(p);
		if (secret != null) b.withSecret(secret);
		if (ad != null) b.withAdditional(ad);
		Argon2BytesGenerator g = new Argon2BytesGenerator();
		g.init(b.build());
		byte[] out = new byte[outLen];
		g.generateBytes(pw, out);
		return out;
	}
}
