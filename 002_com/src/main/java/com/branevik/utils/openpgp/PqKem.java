/*
 * Wraps and unwraps an OpenPGP session key for the composite ML-KEM + X25519/X448 keys, and builds
 * their key pairs. encrypt and decrypt both split the public key into its ECC part and its ML-KEM
 * part at eccSize. Each derives one share by key agreement and one by ML-KEM, and feeds both
 * through combine, in one fixed order, to get the AES key-wrap key. decrypt reads back exactly the
 * layout encrypt writes, so the field sizes, the optional algorithm octet and the argument order
 * of combine must change together on both sides. generate produces keys in the same byte layout
 * the other methods split.
 */
package com.branevik.utils.openpgp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KEM;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OpenPGP composite ML-KEM keys over Java's JCA (algorithm 35 ML-KEM-768 + X25519,
 * otherwise ML-KEM-1024 + X448). The two shares are combined as
 *
 *   KEK = SHA3-256(ss_alg || ss_ecdh || ct_ecdh || pub_ecdh || alg || "OpenPGPCompositeKDFv1" || len(domsep))
 *
 * and used to AES-wrap the session key (RFC 3394). The algorithm byte in the KEK binds the
 * keys: a MLKEM768_X25519 ciphertext handed to a MLKEM1024_X448 key yields another KEK, and
 * the unwrap fails.
 */
final class PqKem {

	/** "OpenPGPCompositeKDFv1" */
	private static final byte[] DOM_SEP = "OpenPGPCompositeKDFv1".getBytes(StandardCharsets.UTF_8);

	private PqKem() {}

	/** The ML-KEM parameter name. */
	static String mlkem(int algo) {
		// Only 35 selects ML-KEM-768; every other value selects ML-KEM-1024, and the same two-way
		// split holds in xdh, eccSize and ciphertextSize.
		return algo == PgpKey.MLKEM768_X25519 ? PqKeys.ML_KEM_768 : PqKeys.ML_KEM_1024;
	}

	/** The X25519/X448 parameter name. */
	static String xdh(int algo) {
		return algo == PgpKey.MLKEM768_X25519 ? "X25519" : "X448";
	}

	/** The size of the X25519/X448 key in `nativeKey`, and of the X25519/X448 ciphertext. */
	static int eccSize(int algo) {
		// 32 octets for X25519 and 56 for X448. This is also the split point in both the public
		// and the secret nativeKey: a public key for 35 is 32 + 1184 = 1216 octets and splits at
		// 32.
		return algo == PgpKey.MLKEM768_X25519 ? 32 : 56;
	}

	/** The key encapsulation gives a 1088-octet ciphertext (768), 1568 (1024). */
	static int ciphertextSize(int algo) {
		// decrypt reads exactly this many octets for the ML-KEM ciphertext, so the value must
		// match what the provider's encapsulation produces for the parameter set.
		return algo == PgpKey.MLKEM768_X25519 ? 1088 : 1568;
	}

	/**
	 * Combines key agreement and key encapsulation: SHA3-256 of ss_alg || ss_ecdh || ct_ecdh
	 * || pub_ecdh || algId || "OpenPGPCompositeKDFv1" || len(domsep).
	 */
	static byte[] combine(byte[] mlkemShare, byte[] ecdhShare, byte[] ecdhCiphertext, byte[] ecdhPublic, int algId) throws PgpException {
		// Hashes.create(12) supplies the digest named in the class comment. The update order below
		// is the KDF input order, and encrypt and decrypt both reach it through this one method,
		// so the two sides derive the same KEK.
		MessageDigest md = Hashes.create(12);
		md.update(mlkemShare);
		md.update(ecdhShare);
		md.update(ecdhCiphertext);
		md.update(ecdhPublic);
		// Only the low octet of algId is hashed, so 35 contributes the single octet 35. This octet
		// makes a ciphertext made for one composite algorithm derive a different KEK under the
		// other.
		md.update((byte) algId);
		md.update(DOM_SEP);
		// The domain separator is 21 octets long, so the final octet hashed is 21.
		md.update((byte) DOM_SEP.length);
		return md.digest();
	}

	/**
	 * Encrypts the session key. Returns the PKESK fields: eccCiphertext || mlkemCiphertext ||
	 * octet count || AES-wrapped session key. For a version 3 packet the session key must be
	 * AES, and its algorithm octet precedes the wrapped key, counted in the octet count;
	 * version 6 leaves it out.
	 */
	static byte[] encrypt(PgpKey k, int symAlgo, byte[] sessionKey, SecureRandom rnd, boolean v6) throws IOException {
		PqKeys.require();
		int algo = k.algorithm;
		// This check runs before any key work. Version 3 carries an algorithm octet that decrypt
		// requires to name AES, so a non-AES choice is refused here rather than producing a packet
		// that cannot be read back.
		if (!v6 && !PkCrypto.isAes(symAlgo))
			throw new PgpException(PgpKey.algorithmName(algo) + " takes an AES session key in a version 3 session key packet, not " + Ciphers.name(symAlgo));
		int el = eccSize(algo);
		// nativeKey is ECC public || ML-KEM public; both parts are split off as copies at the
		// eccSize offset.
		byte[] eccPublic = Arrays.copyOf(k.nativeKey, el);
		byte[] kemPublic = Arrays.copyOfRange(k.nativeKey, el, k.nativeKey.length);
		try {
			/* Key agreement with an ephemeral X25519/X448. */
			String name = xdh(algo);
			KeyPairGenerator g = KeyPairGenerator.getInstance(name);
			g.initialize(new NamedParameterSpec(name), rnd);
			java.security.KeyPair eph = g.generateKeyPair();
			// The ephemeral public key, encoded to el octets, is the ECC ciphertext. It goes first
			// in the output and into the KEK.
			byte[] ecdhCiphertext = PkCrypto.xecEncode(((java.security.interfaces.XECPublicKey) eph.getPublic()).getU(), el);
			KeyAgreement ka = KeyAgreement.getInstance("XDH");
			ka.init(eph.getPrivate());
			// The true flag marks this as the last phase; XDH has only one.
			ka.doPhase(PkCrypto.xecPublic(name, eccPublic), true);
			byte[] ecdhShare = ka.generateSecret();
			/* Encapsulation. */
			KEM.Encapsulated e = KEM.getInstance("ML-KEM").newEncapsulator(PqKeys.publicKey(mlkem(algo), kemPublic), rnd).encapsulate();
			/* The KEK and the RFC 3394 wrapping. */
			byte[] kek = combine(e.key().getEncoded(), ecdhShare, ecdhCiphertext, eccPublic, algo);
			// AESWrap is the RFC 3394 key wrap, so a 16-, 24- or 32-octet session key comes out 8
			// octets longer, at 24, 32 or 40 octets.
			Cipher wrap = Cipher.getInstance("AESWrap");
			wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
			byte[] c = wrap.wrap(new SecretKeySpec(sessionKey, "AES"));
			/* eccCiphertext || mlkemCiphertext || octet count || algorithm octet (version 3
			 * only) || wrapped key. */
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			out.write(ecdhCiphertext);
			out.write(e.encapsulation());
			// ByteArrayOutputStream.write(int) keeps only the low octet. For a 32-octet AES key in
			// version 3, the count is 40 + 1 = 41, covering the algorithm octet and the wrapped
			// key.
			out.write(c.length + (v6 ? 0 : 1));
			if (!v6)
				out.write(symAlgo);
			out.write(c);
			return out.toByteArray();
		}
		catch (GeneralSecurityException e) {
			// Provider failures are rethrown as PgpException with the cause kept; the argument
			// check above throws its own PgpException before this try is reached.
			throw new PgpException("encrypting the session key failed: " + e, e);
		}
	}

	/**
	 * Decrypts. Reads eccCiphertext || mlkemCiphertext || octet count || AES-wrapped session key
	 * from `fields`, and returns the algorithm octet + session key. An unwrap failure is passed
	 * as "wrong key". For version 3 the algorithm octet before the wrapped key must name AES and
	 * fit the unwrapped key length; for version 6 there is none and the returned octet is 0.
	 */
	static byte[] decrypt(PgpKey k, PgpKey.Secret s, java.io.InputStream fields, boolean v6) throws IOException {
		PqKeys.require();
		int algo = k.algorithm;
		int el = eccSize(algo);
		// These are fixed-size reads in the order encrypt wrote them: el octets of ECC ciphertext,
		// then ciphertextSize octets of ML-KEM ciphertext.
		byte[] ecdhCiphertext = Packets.read(fields, el);
		byte[] kemCiphertext = Packets.read(fields, ciphertextSize(algo));
		// The remaining field is read at the length Packets.need returns for this stream. In
		// version 3 its first octet is the algorithm octet.
		byte[] rest = Packets.read(fields, Packets.need(fields));
		int sym = 0;
		if (!v6) {
			if (rest.length < 1)
				throw new PgpException("wrong key (empty session key)");
			// The algorithm octet is read unsigned and must name AES, mirroring the check encrypt
			// makes before writing it. It is then dropped from rest so that only the wrapped key
			// is unwrapped.
			sym = rest[0] & 0xff;
			if (!PkCrypto.isAes(sym))
				throw new PgpException("wrong key (" + PgpKey.algorithmName(algo) + " session key for " + Ciphers.name(sym) + ")");
			rest = Arrays.copyOfRange(rest, 1, rest.length);
		}
		byte[] eccPublic = Arrays.copyOf(k.nativeKey, el);
		byte[] kemPublic = Arrays.copyOfRange(k.nativeKey, el, k.nativeKey.length);
		// The secret nativeKey is ECC private || ML-KEM seed, split at the same eccSize offset as
		// the public key.
		byte[] eccSecret = Arrays.copyOf(s.nativeKey, el);
		byte[] seed = Arrays.copyOfRange(s.nativeKey, el, s.nativeKey.length);
		try {
			/* Key agreement and decapsulation. */
			String name = xdh(algo);
			KeyAgreement ka = KeyAgreement.getInstance("XDH");
			ka.init(PkCrypto.xecPrivate(name, eccSecret));
			// The sender's ephemeral public key is the ECC ciphertext, so this agreement
			// reproduces the sender's ecdhShare.
			ka.doPhase(PkCrypto.xecPublic(name, ecdhCiphertext), true);
			byte[] ecdhShare = ka.generateSecret();
			// privateKey refuses a seed whose derived public key differs from kemPublic, so a
			// mismatched secret half fails at this step.
			byte[] kemShare = KEM.getInstance("ML-KEM").newDecapsulator(PqKeys.privateKey(mlkem(algo), seed, kemPublic)).decapsulate(kemCiphertext).getEncoded();
			// The inputs go in the same order as in encrypt. The recipient's own ECC public key
			// fills the pub_ecdh slot, which is the key the sender agreed against.
			byte[] kek = combine(kemShare, ecdhShare, ecdhCiphertext, eccPublic, algo);
			Cipher unwrap = Cipher.getInstance("AESWrap");
			unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			// A wrong KEK, for instance one from a ciphertext made for the other composite
			// algorithm, fails the RFC 3394 integrity check and ends in the catch as a wrong-key
			// error.
			byte[] key = unwrap.unwrap(rest, "AES", Cipher.SECRET_KEY).getEncoded();
			// Only AES key sizes pass. In version 3 the size must also match the named cipher, so
			// an octet naming a 16-octet AES paired with a 32-octet key is refused.
			if (key.length != 16 && key.length != 24 && key.length != 32)
				throw new PgpException("wrong key (session key of " + key.length + " bytes)");
			if (!v6 && key.length != Ciphers.keySize(sym))
				throw new PgpException("wrong key (the session key does not fit " + Ciphers.name(sym) + ")");
			/* With version 6 the first octet stays 0: the packet carries no algorithm octet. */
			byte[] out = new byte[key.length + 1];
			// The result is one algorithm octet followed by the key: 33 octets for a 32-octet key.
			out[0] = (byte) sym;
			System.arraycopy(key, 0, out, 1, key.length);
			return out;
		}
		catch (GeneralSecurityException e) {
			throw new PgpException("wrong key (decrypting the session key failed: " + e.getMessage() + ")", e);
		}
	}

	/** Generates an ML-KEM+ECDH key pair: {public, secret} = {ECC pub || KEM pub, ECC priv || seed}. */
	static Object[] generate(int algo, SecureRandom rnd) throws IOException, GeneralSecurityException {
		PqKeys.require();
		// PkCrypto.generateNative is called with 25 for algorithm 35 and 26 otherwise. Its first
		// entry is the ECC public key and its second a Secret holding the ECC private key.
		Object[] ecc = PkCrypto.generateNative(algo == PgpKey.MLKEM768_X25519 ? PgpKey.X25519 : PgpKey.X448, rnd);
		byte[][] kem = PqKeys.generate(mlkem(algo), rnd);
		// The public result is ECC public || ML-KEM public (kem[1]), and the secret is ECC private
		// || 64-octet seed (kem[0]); encrypt and decrypt split both at eccSize.
		return new Object[]{concat((byte[]) ecc[0], kem[1]), new PgpKey.Secret(null, concat(((PgpKey.Secret) ecc[1]).nativeKey, kem[0]))};
	}

	/** a || b. */
	static byte[] concat(byte[] a, byte[] b) {
		// The result is a new array: a is copied with room for b, then b is placed after it, and
		// neither input is changed.
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
