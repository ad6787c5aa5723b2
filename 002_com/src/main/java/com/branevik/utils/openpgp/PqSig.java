/*
 * Signs and verifies with the composite ML-DSA + Ed25519/Ed448 keys, and passes SLH-DSA algorithms
 * straight to SlhDsa. Both halves of a composite key are packed in nativeKey: the Edwards part in
 * the first eccSize octets and the ML-DSA part after it. The public ML-DSA part is the raw key,
 * and the secret part is the seed for PqKeys. sign emits the Edwards signature followed by the
 * ML-DSA signature; verify reads them back at fixed sizes in that order and accepts only when both
 * hold.
 */
package com.branevik.utils.openpgp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

/**
 * The OpenPGP composite ML-DSA + Ed25519/Ed448 keys over Java's JCA: algorithm 30 (ML-DSA-65
 * + Ed25519), otherwise ML-DSA-87 + Ed448, concatenating the Edwards-curve signature and the
 * ML-DSA one over the same digest. Both components must verify. SLH-DSA keys are handed to
 * SlhDsa.
 */
final class PqSig {

	private PqSig() {}

	/** The ML-DSA parameter name. */
	static String mldsa(int algo) {
		// Only 30 selects ML-DSA-65 and Ed25519; every other non-SLH-DSA value selects ML-DSA-87
		// and Ed448.
		return algo == PgpKey.MLDSA65_ED25519 ? PqKeys.ML_DSA_65 : PqKeys.ML_DSA_87;
	}

	/** The Edwards-curve parameter name. */
	static String eddsa(int algo) {
		return algo == PgpKey.MLDSA65_ED25519 ? "Ed25519" : "Ed448";
	}

	/** The size of the Edwards-curve key in `nativeKey`. */
	static int eccSize(int algo) {
		// 32 octets for Ed25519 and 57 for Ed448; this is the split point in both the public and
		// the secret nativeKey.
		return algo == PgpKey.MLDSA65_ED25519 ? 32 : 57;
	}

	/** The ML-DSA signature size, {3309 (65), 4627 (87)}. */
	static int mldsaSignatureSize(int algo) {
		return algo == PgpKey.MLDSA65_ED25519 ? 3309 : 4627;
	}

	/** Signs the hash digest: Edwards signature || ML-DSA signature, or an SLH-DSA signature. */
	static byte[] sign(PgpKey k, PgpKey.Secret s, byte[] digest, SecureRandom rnd) throws IOException {
		// The length check runs before the SLH-DSA branch, so it holds for every algorithm: a
		// 20-octet digest is refused.
		if (digest.length < 32)
			throw new PgpException(PgpKey.algorithmName(k.algorithm) + " signs only with a hash of 256 bits or more");
		int algo = k.algorithm;
		// The SLH-DSA branch returns before require is called, so SLH-DSA signing does not depend
		// on the ML-DSA provider.
		SlhDsa.Params slh = SlhDsa.forAlgorithm(algo);
		if (slh != null) {
			if (s.nativeKey.length != slh.secretKeySize)
				throw new PgpException("bad " + slh.name + " secret key");
			return SlhDsa.sign(slh, s.nativeKey, digest, rnd);
		}
		PqKeys.require();
		int el = eccSize(algo);
		try {
			byte[] ed = PkCrypto.edSign(eddsa(algo), Arrays.copyOf(s.nativeKey, el), digest);
			Signature ml = Signature.getInstance("ML-DSA");
			// The secret's tail is the ML-DSA seed and the public key's tail is its raw public
			// key; privateKey refuses the pair if they do not match.
			ml.initSign(PqKeys.privateKey(mldsa(algo), Arrays.copyOfRange(s.nativeKey, el, s.nativeKey.length), Arrays.copyOfRange(k.nativeKey, el, k.nativeKey.length)), rnd);
			ml.update(digest);
			return PqKem.concat(ed, ml.sign());
		}
		catch (GeneralSecurityException e) {
			throw new PgpException("signing failed: " + e, e);
		}
	}

	/** Verifies: both components over the digest, or the SLH-DSA signature. */
	static boolean verify(PgpKey k, byte[] digest, java.io.InputStream fields) throws IOException {
		/* A digest under 256 bits never verifies; signing refuses it too. */
		if (digest.length < 32)
			return false;
		int algo = k.algorithm;
		SlhDsa.Params slh = SlhDsa.forAlgorithm(algo);
		if (slh != null) {
			/* The signature is the whole remainder of the fields. */
			byte[] sig = fields.readAllBytes();
			return SlhDsa.verify(slh, k.nativeKey, digest, sig);
		}
		PqKeys.require();
		int el = eccSize(algo);
		// The Edwards signature is 64 octets for Ed25519 and 114 for Ed448, followed by the ML-DSA
		// signature. Both are read before either is checked.
		byte[] ed = Packets.read(fields, algo == PgpKey.MLDSA65_ED25519 ? 64 : 114);
		byte[] mlSig = Packets.read(fields, mldsaSignatureSize(algo));
		try {
			/* A key or signature the provider rejects fails the verification rather than
			 * aborting it. */
			if (!PkCrypto.edVerify(eddsa(algo), Arrays.copyOf(k.nativeKey, el), digest, ed))
				return false;
			// The ML-DSA half is checked only after the Edwards half passes, over the same digest.
			Signature ml = Signature.getInstance("ML-DSA");
			ml.initVerify(PqKeys.publicKey(mldsa(algo), Arrays.copyOfRange(k.nativeKey, el, k.nativeKey.length)));
			ml.update(digest);
			return ml.verify(mlSig);
		}
		catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** Generates a composite ML-DSA+EdDSA key pair: {public, secret} = {ECC pub || ML-DSA pub, ECC priv || seed},
	 *  or an SLH-DSA key pair. */
	static Object[] generate(int algo, SecureRandom rnd) throws IOException, GeneralSecurityException {
		SlhDsa.Params slh = SlhDsa.forAlgorithm(algo);
		if (slh != null) {
			// keyGen's second entry is the public key and its first the secret, giving the
			// {public, secret} return order.
			byte[][] kp = SlhDsa.keyGen(slh, rnd);
			return new Object[]{kp[1], new PgpKey.Secret(null, kp[0])};
		}
		PqKeys.require();
		// generateNative is called with 27 for algorithm 30 and 28 otherwise. It returns the
		// Edwards public key and a Secret with its private key.
		Object[] ecc = PkCrypto.generateNative(algo == PgpKey.MLDSA65_ED25519 ? PgpKey.ED25519 : PgpKey.ED448, rnd);
		byte[][] ml = PqKeys.generate(mldsa(algo), rnd);
		// The public result is Edwards public || ML-DSA public, and the secret is Edwards private
		// || 32-octet seed, the layout sign and verify split at eccSize.
		return new Object[]{PqKem.concat((byte[]) ecc[0], ml[1]), new PgpKey.Secret(null, PqKem.concat(((PgpKey.Secret) ecc[1]).nativeKey, ml[0]))};
	}

}
