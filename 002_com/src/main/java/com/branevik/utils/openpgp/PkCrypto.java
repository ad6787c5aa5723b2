/*
 * Carries out the public-key side of OpenPGP for a PgpKey and its PgpKey.Secret. It wraps and
 * unwraps the session key for each recipient algorithm, makes and checks signatures, and creates
 * new key material. On encryption, the key goes through sessionKeyBlock (algorithm octet, key,
 * checksum) and then into an algorithm-specific encryption. On decryption, each path either ends
 * in checkSessionKeyBlock or builds the same result itself, so callers always get an algorithm
 * octet (zero for version 6) followed by the key. The encrypt, decrypt, sign and verify entry
 * points all call a PgpFips gate before doing anything else. Generation methods return a
 * two-element array holding the encoded public fields and the Secret.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

/**
 * Public-key operations working on the MPIs of a {@link PgpKey}: encrypting and decrypting the
 * session key of a public-key encrypted session key packet, signing and verifying, and generating
 * key material.
 * <p>
 * DSA and ElGamal are computed with BigInteger outside FIPS mode; the other algorithms go through
 * the JCA where the JDK offers them.
 */
public final class PkCrypto {

	/**
	 * Static methods only; the class is never instantiated.
	 */
	private PkCrypto() {
	}

	// algorithm octet, the key, and a two octet checksum of the key
	static byte[] sessionKeyBlock(int algo, byte[] key) {
		// Layout example: a 16-byte key gives a 19-byte block, with m[0] the algorithm, m[1..16]
		// the key and m[17..18] the checksum.
		byte[] m = new byte[key.length + 3];
		m[0] = (byte) algo;
		System.arraycopy(key, 0, m, 1, key.length);
		// The checksum is the sum of the unsigned key octets; octets 0xff and 0x02, for example,
		// sum to 0x0101.
		int sum = 0;
		for (byte b : key) {
			sum += b & 0xff;
		}
		// The two byte casts keep only the low 16 bits, big-endian, so a sum above 0xffff wraps
		// modulo 65536 with no error.
		m[m.length - 2] = (byte) (sum >>> 8);
		m[m.length - 1] = (byte) sum;
		return m;
	}

	// a version 6 block has no algorithm octet; the result keeps a zero in its place
	static byte[] checkSessionKeyBlock(byte[] m, boolean v6) throws PgpException {
		if (!v6) {
			return checkSessionKeyBlock(m);
		}
		// With no algorithm octet, the block is only key plus checksum, so the key size is the
		// length minus two; a 34-byte block, for example, carries a 32-byte key. Only the AES
		// sizes 16, 24 and 32 pass.
		int ks = m.length - 2;
		if (ks != 16 && ks != 24 && ks != 32) {
			throw new PgpException("wrong key (session key block of " + m.length + " bytes)");
		}
		int sum = 0;
		for (int i = 0; i < ks; i++) {
			sum += m[i] & 0xff;
		}
		// The computed sum is masked to 16 bits so it matches the wrapped value that
		// sessionKeyBlock wrote.
		if ((sum & 0xffff) != (((m[ks] & 0xff) << 8) | (m[ks + 1] & 0xff))) {
			throw new PgpException("wrong key (session key checksum)");
		}
		// Leaving out[0] as zero gives the same algorithm-then-key shape that the version 3 path
		// returns, so callers can skip index 0 in both cases.
		byte[] out = new byte[ks + 1];
		System.arraycopy(m, 0, out, 1, ks);
		return out;
	}

	static byte[] checkSessionKeyBlock(byte[] m) throws PgpException {
		// Four octets is the smallest block that holds an algorithm octet, one key octet and the
		// two checksum octets; the exact length is checked next.
		if (m.length < 4) {
			throw new PgpException("wrong key (session key block too short)");
		}
		int algo = m[0] & 0xff;
		int ks = Ciphers.keySize(algo);
		// A negative size means Ciphers does not know the algorithm. For a cipher with a 16-byte
		// key, the block must be exactly 19 bytes.
		if (ks < 0 || m.length != ks + 3) {
			throw new PgpException("wrong key (session key block does not fit " + Ciphers.name(algo) + ")");
		}
		int sum = 0;
		for (int i = 1; i < m.length - 2; i++) {
			sum += m[i] & 0xff;
		}
		if ((sum & 0xffff) != (((m[m.length - 2] & 0xff) << 8) | (m[m.length - 1] & 0xff))) {
			throw new PgpException("wrong key (session key checksum)");
		}
		// Only the checksum is dropped, so the result is the algorithm octet followed by the key.
		return Arrays.copyOf(m, m.length - 2);
	}

	// encrypts the session key to one recipient key
	static byte[] encryptSessionKey(PgpKey k, int symAlgo, byte[] key, SecureRandom rnd) throws IOException {
		// Version 3 form, in which the block starts with the algorithm octet.
		return encryptSessionKey(k, symAlgo, key, rnd, false);
	}

	// v6: the block carries no algorithm octet
	static byte[] encryptSessionKey(PgpKey k, int symAlgo, byte[] key, SecureRandom rnd, boolean v6) throws IOException {
		// The FIPS gate runs before any branch, so the X25519, X448 and post-quantum paths also
		// pass through it.
		PgpFips.encryptTo(k);
		// These algorithms get the raw key and symAlgo because they build their own layout instead
		// of the checksummed block.
		if (k.algorithm == PgpKey.X25519 || k.algorithm == PgpKey.X448) {
			return xdhEncrypt(k, symAlgo, key, rnd, v6);
		}
		if (k.algorithm == PgpKey.MLKEM768_X25519 || k.algorithm == PgpKey.MLKEM1024_X448) { // post-quantum KEMs
			return PqKem.encrypt(k, symAlgo, key, rnd, v6);
		}
		// For version 6, a block built with algorithm 0 has its first octet cut off, leaving key
		// plus checksum. The checksum covers only the key, so the placeholder octet does not
		// change it.
		byte[] m = v6 ? Arrays.copyOfRange(sessionKeyBlock(0, key), 1, key.length + 3) : sessionKeyBlock(symAlgo, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			switch (k.algorithm) {
				case PgpKey.RSA, PgpKey.RSA_E: { // RSA: PKCS#1 v1.5 padded in the Cipher, one MPI
					// The Cipher applies PKCS#1 v1.5 padding itself, and its modulus-length output
					// is written as a single MPI.
					Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					c.init(Cipher.ENCRYPT_MODE, rsaPublic(k), rnd);
					Packets.mpiBytes(out, c.doFinal(m));
					return out.toByteArray();
				}
				case PgpKey.ELGAMAL, PgpKey.ELGAMAL_ES: { // ElGamal: two MPIs
					BigInteger p = k.mpis[0], g = k.mpis[1], y = k.mpis[2];
					// The block is padded with EME-PKCS1 to p's byte length, for example 256 bytes
					// for a 2048-bit p. The 00 02 header keeps the resulting number below p.
					BigInteger em = new BigInteger(1, eme(m, (p.bitLength() + 7) / 8, rnd));
					BigInteger kk;
					// The ephemeral exponent has one bit fewer than p, so it lies in (0, p); zero
					// is drawn again.
					do {
						kk = new BigInteger(p.bitLength() - 1, rnd);
					} while (kk.signum() == 0);
					// Writes c1 = g^k mod p, then c2 = m·y^k mod p, the order in which
					// decryptSessionKey reads them back.
					Packets.mpi(out, g.modPow(kk, p));
					Packets.mpi(out, em.multiply(y.modPow(kk, p)).mod(p));
					return out.toByteArray();
				}
				case PgpKey.ECDH: // ECDH: ephemeral point, then the key under AES key wrap
					return ecdhEncrypt(k, m, rnd);
				default:
					throw new PgpException("cannot encrypt to a " + PgpKey.algorithmName(k.algorithm) + " key");
			}
		} catch (GeneralSecurityException e) {
			// Any JCA failure surfaces as a PgpException that carries the original cause.
			throw new PgpException("encrypting the session key failed: " + e, e);
		}
	}

	// reads the algorithm-specific fields of a session key packet
	static byte[] decryptSessionKey(PgpKey k, PgpKey.Secret s, InputStream fields) throws IOException {
		return decryptSessionKey(k, s, fields, false);
	}

	// v6: the block carries no algorithm octet
	static byte[] decryptSessionKey(PgpKey k, PgpKey.Secret s, InputStream fields, boolean v6) throws IOException {
		// The FIPS gate runs before any fields are read from the stream.
		PgpFips.decryptWith(k);
		try {
			switch (k.algorithm) {
				case PgpKey.RSA, PgpKey.RSA_E: {
					byte[] c = Packets.mpiBytes(fields);
					// An MPI drops leading zero octets, so the ciphertext is left-padded back to
					// the modulus length before decryption; a 2048-bit n, for example, needs 256
					// bytes.
					int len = (k.mpis[0].bitLength() + 7) / 8;
					if (c.length < len) {
						c = leftPad(c, len);
					}
					Cipher r = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					r.init(Cipher.DECRYPT_MODE, rsaPrivate(k, s));
					// The v6 flag selects which block format is checked, and the check rejects a
					// wrong key by its length or checksum.
					return checkSessionKeyBlock(r.doFinal(c), v6);
				}
				case PgpKey.ELGAMAL, PgpKey.ELGAMAL_ES: {
					BigInteger p = k.mpis[0];
					BigInteger c1 = Packets.mpi(fields), c2 = Packets.mpi(fields);
					BigInteger x = s.mpis[0];
					// Raising c1 to p-1-x avoids a separate modular inverse: c1^(p-1) is 1 mod p
					// for c1 not divisible by p, so this equals the inverse of c1^x.
					BigInteger shared = c1.modPow(p.subtract(BigInteger.ONE).subtract(x), p); // c1^(p-1-x)
					BigInteger em = c2.multiply(shared).mod(p);
					// fixed restores any leading zero octets of em up to p's byte length, so that
					// unEme finds its 00 02 header at index 0.
					return checkSessionKeyBlock(unEme(EcCurves.fixed(em, (p.bitLength() + 7) / 8)), v6);
				}
				case PgpKey.ECDH:
					// ecdhDecrypt returns the block without its padding, and the checksum and
					// format are checked here.
					return checkSessionKeyBlock(ecdhDecrypt(k, s, fields), v6);
				case PgpKey.X25519, PgpKey.X448:
					// xdhDecrypt returns the final algorithm-plus-key shape. This path has no
					// checksum because the AES key wrap has its own integrity check.
					return xdhDecrypt(k, s, fields, v6);
				case PgpKey.MLKEM768_X25519, PgpKey.MLKEM1024_X448: // post-quantum KEMs
					return PqKem.decrypt(k, s, fields, v6);
				default:
					throw new PgpException("cannot decrypt with a " + PgpKey.algorithmName(k.algorithm) + " key");
			}
		} catch (GeneralSecurityException e) {
			// Every JCA failure on this path, including padding and unwrap errors, is reported as
			// a wrong key.
			throw new PgpException("wrong key (decrypting the session key failed: " + e.getMessage() + ")", e);
		}
	}

	// EME-PKCS1-v1_5 encoding by hand
	static byte[] eme(byte[] m, int k, SecureRandom rnd) throws PgpException {
		// PKCS#1 v1.5 needs 11 octets of overhead: 00, 02, at least eight padding octets and a 00
		// separator. A 19-byte block therefore needs k of at least 30.
		if (m.length > k - 11) {
			throw new PgpException("key too small for the session key");
		}
		byte[] em = new byte[k];
		em[1] = 2;
		// Padding fills indices 2 through k-m.length-2. The octet just before the message stays
		// zero and acts as the separator.
		for (int i = 2; i < k - m.length - 1; i++) { // PS - nonzero random padding
			int b;
			do {
				b = rnd.nextInt(256);
			} while (b == 0);
			em[i] = (byte) b;
		}
		System.arraycopy(m, 0, em, k - m.length, m.length);
		return em;
	}

	// EME-PKCS1-v1_5 decoding: at least eight octets of padding, then a zero separator
	static byte[] unEme(byte[] em) throws PgpException {
		// Eleven is the same minimum overhead that eme enforces, and the header must be exactly 00
		// 02.
		if (em.length < 11 || em[0] != 0 || em[1] != 2) {
			throw new PgpException("wrong key (bad session key padding)");
		}
		int i = 2;
		while (i < em.length && em[i] != 0) {
			i++;
		}
		// i is the separator index. A value below 10 means fewer than eight padding octets, and
		// reaching the end means there is no separator; both are rejected.
		if (i < 10 || i >= em.length) {
			throw new PgpException("wrong key (bad session key padding)");
		}
		// If the separator is the last octet, this returns an empty array, which both forms of
		// checkSessionKeyBlock then reject.
		return Arrays.copyOfRange(em, i + 1, em.length);
	}

	/**
	 * Zero-extends on the left to len bytes. An array that is already as long or longer is
	 * returned as it is, not copied or truncated.
	 */
	static byte[] leftPad(byte[] b, int len) {
		if (b.length >= len) {
			return b;
		}
		byte[] out = new byte[len];
		System.arraycopy(b, 0, out, len - b.length, b.length);
		return out;
	}

	/**
	 * Switches between the big-endian order of BigInteger and the little-endian order of native
	 * X25519, X448 and EdDSA encodings.
	 */
	private static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	// the ECDH KDF parameters: curve OID, algorithm, KDF parameters, "Anonymous Sender", fingerprint
	private static byte[] kdfParam(PgpKey k) throws IOException {
		// Sender and recipient must build these octets identically, because any difference changes
		// the KEK and makes the unwrap fail.
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(k.curve.oid.length);
		p.write(k.curve.oid);
		p.write(PgpKey.ECDH);
		// A length octet of 3, then 01, then the key's own KDF hash and wrap cipher ids.
		p.write(new byte[] { 3, 1, (byte) k.kdfHash, (byte) k.kdfCipher });
		// All 20 ASCII octets, including the trailing spaces, are part of the KDF input.
		p.write("Anonymous Sender    ".getBytes(StandardCharsets.US_ASCII));
		byte[] fp = k.getFingerprint();
		// Version 4 keys use their 20-octet fingerprint; any other version uses the first 32
		// octets.
		p.write(fp, 0, k.version == 4 ? 20 : 32);
		return p.toByteArray();
	}

	// KEK = Hash(00 00 00 01 || Z || param), cut to the key size of the KDF cipher
	private static byte[] kek(PgpKey k, byte[] z) throws IOException {
		// A single round with counter 1, so the KEK can be at most one digest long. It is cut to
		// the cipher's key size, for example 16 of SHA-256's 32 octets for AES-128.
		MessageDigest md = Hashes.create(k.kdfHash);
		md.update(new byte[] { 0, 0, 0, 1 });
		md.update(z);
		md.update(kdfParam(k));
		return Arrays.copyOf(md.digest(), Ciphers.keySize(k.kdfCipher));
	}

	// the FIPS module does the agreement and the KDF in one step
	private static byte[] moduleKek(PgpKey k, PrivateKey priv, PublicKey pub) throws IOException {
		try {
			// Given the same kdfParam and key length, the module's output matches what kek
			// computes over the shared secret, so either side may use either path.
			return Fips.module().ecdhConcatKdf(priv, pub, Hashes.name(k.kdfHash), kdfParam(k), Ciphers.keySize(k.kdfCipher));
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new PgpException("ECDH in the module failed: " + e.getMessage(), e);
		}
	}

	// ECDH encryption with a fresh ephemeral key
	private static byte[] ecdhEncrypt(PgpKey k, byte[] m, SecureRandom rnd) throws IOException, GeneralSecurityException {
		// Checked before any key generation so that an unusable curve fails early.
		if (k.curve == null || !k.curve.available()) {
			throw new PgpException("unsupported ECDH curve");
		}
		byte[] z, ephemeral, fipsKek = null;
		// The shared secret comes from the first case that applies: FIPS mode, a Montgomery curve,
		// a curve with a JDK spec, or local arithmetic. In FIPS mode only fipsKek is set;
		// otherwise only z is set, and this choice decides the KEK source at the wrap.
		if (PgpFips.on()) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			// The FIPS branch draws from Fips.random() instead of the caller's rnd.
			g.initialize(k.curve.jdkSpec, Fips.random());
			KeyPair kp = g.generateKeyPair();
			ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
			ephemeral = EcCurves.encodePoint(k.curve, new BigInteger[] { w.getAffineX(), w.getAffineY() });
			fipsKek = moduleKek(k, kp.getPrivate(), ecPublic(k));
			z = null;
		} else if (k.curve.kind == EcCurves.Kind.MONTGOMERY) {
			// Any Montgomery curve other than CURVE25519 is treated as X448.
			String name = k.curve == EcCurves.CURVE25519 ? "X25519" : "X448";
			KeyPairGenerator g = KeyPairGenerator.getInstance(name);
			g.initialize(new NamedParameterSpec(name), rnd);
			KeyPair kp = g.generateKeyPair();
			// The JCA returns u as a BigInteger, which is written at a fixed fieldBytes width in
			// little-endian order.
			byte[] u = xecEncode(((XECPublicKey) kp.getPublic()).getU(), k.curve.fieldBytes);
			ephemeral = concat(new byte[] { 0x40 }, u); // 0x40 prefix for native points
			KeyAgreement ka = KeyAgreement.getInstance("XDH");
			ka.init(kp.getPrivate());
			// The stored recipient point starts with the 0x40 prefix, which is stripped before the
			// key is built.
			ka.doPhase(xecPublic(k.curve, Arrays.copyOfRange(k.point, 1, k.point.length)), true);
			z = ka.generateSecret();
		} else if (k.curve.jdkSpec != null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(k.curve.jdkSpec, rnd);
			KeyPair kp = g.generateKeyPair();
			ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
			ephemeral = EcCurves.encodePoint(k.curve, new BigInteger[] { w.getAffineX(), w.getAffineY() });
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(kp.getPrivate());
			ka.doPhase(ecPublic(k), true);
			// Passing the secret through BigInteger and fixed pins it to exactly fieldBytes
			// octets, for example 32 on P-256, which is the width the KDF hashes.
			z = EcCurves.fixed(new BigInteger(1, ka.generateSecret()), k.curve.fieldBytes);
		} else { // curves the JDK lacks: computed here
			// Ephemeral point is d·G and shared point is d·Q for a fresh scalar d in [1, n).
			BigInteger d = randomScalar(k.curve, rnd);
			ephemeral = EcCurves.encodePoint(k.curve, EcCurves.affine(k.curve, EcCurves.mul(k.curve, d, EcCurves.base(k.curve))));
			BigInteger[] shared = EcCurves.affine(k.curve, EcCurves.mul(k.curve, d, EcCurves.decodePoint(k.curve, k.point)));
			z = EcCurves.fixed(shared[0], k.curve.fieldBytes); // only the x coordinate
		}
		// Always adds 1 to 8 octets, because AES key wrap needs a multiple of 8. A 19-byte block
		// gets five octets of 5, and a 24-byte block gets eight octets of 8.
		int pad = 8 - m.length % 8; // PKCS#5 padding to a multiple of 8
		byte[] padded = Arrays.copyOf(m, m.length + pad);
		Arrays.fill(padded, m.length, padded.length, (byte) pad);
		Cipher wrap = Cipher.getInstance("AESWrap");
		wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(fipsKek != null ? fipsKek : kek(k, z), "AES"));
		// The padded block is passed as a key because that is the input form Cipher.wrap takes.
		byte[] c = wrap.wrap(new SecretKeySpec(padded, "AES"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output layout: ephemeral point as an MPI, one length octet, then the wrapped block. A
		// 24-byte block wraps to 32 octets.
		Packets.mpiBytes(out, ephemeral);
		out.write(c.length);
		out.write(c);
		return out.toByteArray();
	}

	// ECDH decryption
	private static byte[] ecdhDecrypt(PgpKey k, PgpKey.Secret s, InputStream fields) throws IOException, GeneralSecurityException {
		if (k.curve == null || !k.curve.available()) {
			throw new PgpException("unsupported ECDH curve");
		}
		// Reads the fields in the order ecdhEncrypt wrote them: the ephemeral MPI, then the
		// wrapped key whose length Packets.need takes from the stream.
		byte[] ephemeral = Packets.mpiBytes(fields);
		byte[] c = Packets.read(fields, Packets.need(fields));
		byte[] z, fipsKek = null;
		if (PgpFips.on()) {
			KeyFactory kf = KeyFactory.getInstance("EC");
			PrivateKey priv = kf.generatePrivate(new ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec));
			BigInteger[] e = EcCurves.decodePoint(k.curve, ephemeral);
			PublicKey pub = kf.generatePublic(new ECPublicKeySpec(new ECPoint(e[0], e[1]), k.curve.jdkSpec));
			fipsKek = moduleKek(k, priv, pub);
			z = null;
		} else if (k.curve.kind == EcCurves.Kind.MONTGOMERY) {
			// A Montgomery ephemeral must be 0x40 followed by exactly fieldBytes native octets.
			if (ephemeral.length != k.curve.fieldBytes + 1 || ephemeral[0] != 0x40) {
				throw new PgpException("bad ECDH ephemeral key");
			}
			KeyAgreement ka = KeyAgreement.getInstance("XDH");
			// The secret MPI holds the scalar big-endian, as generate25519 stores it. It is
			// unsigned, padded to fieldBytes and reversed into the little-endian order that XDH
			// expects.
			ka.init(xecPrivate(k.curve, reverse(leftPad(unsigned(s.mpis[0]), k.curve.fieldBytes))));
			ka.doPhase(xecPublic(k.curve, Arrays.copyOfRange(ephemeral, 1, ephemeral.length)), true);
			z = ka.generateSecret();
		} else if (k.curve.jdkSpec != null) {
			KeyFactory kf = KeyFactory.getInstance("EC");
			PrivateKey priv = kf.generatePrivate(new ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec));
			BigInteger[] e = EcCurves.decodePoint(k.curve, ephemeral);
			PublicKey pub = kf.generatePublic(new ECPublicKeySpec(new ECPoint(e[0], e[1]), k.curve.jdkSpec));
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(priv);
			ka.doPhase(pub, true);
			z = EcCurves.fixed(new BigInteger(1, ka.generateSecret()), k.curve.fieldBytes);
		} else {
			// Same shared point as on the encryption side, since d·(e·G) equals e·(d·G); only x is
			// used.
			BigInteger[] shared = EcCurves.affine(k.curve, EcCurves.mul(k.curve, s.mpis[0], EcCurves.decodePoint(k.curve, ephemeral)));
			z = EcCurves.fixed(shared[0], k.curve.fieldBytes);
		}
		Cipher unwrap = Cipher.getInstance("AESWrap");
		unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(fipsKek != null ? fipsKek : kek(k, z), "AES"));
		// With a wrong KEK, the wrap's integrity check fails inside the JCA, and decryptSessionKey
		// reports a wrong key.
		byte[] padded = unwrap.unwrap(c, "AES", Cipher.SECRET_KEY).getEncoded();
		// strip and check the PKCS#5 padding
		int pad = padded[padded.length - 1] & 0xff;
		// The pad value must be between 1 and length-1 so at least one block octet remains. For
		// example, a 24-octet result ending in 05 needs five trailing 05 octets and yields 19
		// octets.
		if (pad < 1 || pad >= padded.length) {
			throw new PgpException("wrong key (bad ECDH padding)");
		}
		for (int i = padded.length - pad; i < padded.length; i++) {
			if ((padded[i] & 0xff) != pad) {
				throw new PgpException("wrong key (bad ECDH padding)");
			}
		}
		return Arrays.copyOf(padded, padded.length - pad);
	}

	/**
	 * Symmetric algorithm ids 7, 8 and 9 stand for AES-128, AES-192 and AES-256.
	 */
	static boolean isAes(int symAlgo) { // AES-128, AES-192, AES-256
		return symAlgo == 7 || symAlgo == 8 || symAlgo == 9;
	}

	// KEK for X25519 (HKDF-SHA256) and X448 (HKDF-SHA512) over ephemeral, recipient key and shared secret
	private static byte[] xdhKek(boolean x448, byte[] ephemeral, byte[] recipient, byte[] shared) throws PgpException {
		// The input keying material is ephemeral public, then recipient public, then shared
		// secret; both sides must use this order.
		byte[] ikm = concat(concat(ephemeral, recipient), shared);
		if (x448) {
			// No salt is used. X448 derives a 32-octet KEK for AES-256, and X25519 a 16-octet KEK
			// for AES-128.
			return Aead.hkdf512(ikm, null, "OpenPGP X448".getBytes(StandardCharsets.US_ASCII), 32);
		}
		return Aead.hkdf(ikm, null, "OpenPGP X25519".getBytes(StandardCharsets.US_ASCII), 16);
	}

	// X25519/X448 encryption: ephemeral key, then the key under AES key wrap
	// version 3 puts the algorithm octet in front of the wrapped key, version 6 doesn't
	private static byte[] xdhEncrypt(PgpKey k, int symAlgo, byte[] key, SecureRandom rnd, boolean v6) throws IOException {
		// Algorithm 26 selects X448; anything else reaching here is X25519.
		boolean x448 = k.algorithm == PgpKey.X448;
		String name = x448 ? "X448" : "X25519";
		// Only the version 3 form names a symmetric algorithm, and it must be AES. Version 6 is
		// not checked here.
		if (!v6 && !isAes(symAlgo)) {
			throw new PgpException("an " + name + " key takes an AES session key in a version 3 session key packet, not " + Ciphers.name(symAlgo));
		}
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(name);
			g.initialize(new NamedParameterSpec(name), rnd);
			KeyPair kp = g.generateKeyPair();
			// The ephemeral public key is written raw at 32 or 56 little-endian octets, with no
			// prefix and no MPI framing.
			byte[] ephemeral = xecEncode(((XECPublicKey) kp.getPublic()).getU(), x448 ? 56 : 32);
			KeyAgreement ka = KeyAgreement.getInstance("XDH");
			ka.init(kp.getPrivate());
			// k.nativeKey is the recipient's raw little-endian u-coordinate.
			ka.doPhase(xecPublic(name, k.nativeKey), true);
			Cipher wrap = Cipher.getInstance("AESWrap");
			wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(xdhKek(x448, ephemeral, k.nativeKey, ka.generateSecret()), "AES"));
			// The session key is wrapped bare, with no checksum or padding. AESWrap needs a
			// multiple of 8 octets, which the AES key sizes meet.
			byte[] c = wrap.wrap(new SecretKeySpec(key, "AES"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(ephemeral);
			// The length octet counts the algorithm octet in version 3. A 16-byte key wraps to 24
			// octets, so the length is 25 in version 3 and 24 in version 6.
			out.write(c.length + (v6 ? 0 : 1));
			if (!v6) {
				out.write(symAlgo);
			}
			out.write(c);
			return out.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new PgpException("encrypting the session key failed: " + e, e);
		}
	}

	// X25519/X448 decryption
	private static byte[] xdhDecrypt(PgpKey k, PgpKey.Secret s, InputStream fields, boolean v6) throws IOException, GeneralSecurityException {
		boolean x448 = k.algorithm == PgpKey.X448;
		String name = x448 ? "X448" : "X25519";
		// The ephemeral key has a fixed width and no length, matching what xdhEncrypt wrote.
		byte[] ephemeral = Packets.read(fields, x448 ? 56 : 32);
		// The rest of the fields are the length-prefixed wrapped key, which in version 3 starts
		// with the algorithm octet.
		byte[] rest = Packets.read(fields, Packets.need(fields));
		int algo = 0;
		if (!v6) {
			// a version 3 packet names the algorithm in front of the wrapped key
			if (rest.length < 1) {
				throw new PgpException("wrong key (empty " + name + " session key)");
			}
			algo = rest[0] & 0xff;
			if (!isAes(algo)) {
				throw new PgpException("wrong key (" + name + " session key for " + Ciphers.name(algo) + ")");
			}
			rest = Arrays.copyOfRange(rest, 1, rest.length);
		}
		// The private key and the sender's ephemeral key give the same shared secret as the
		// ephemeral private key and the recipient key did.
		KeyAgreement ka = KeyAgreement.getInstance("XDH");
		ka.init(xecPrivate(name, s.nativeKey));
		ka.doPhase(xecPublic(name, ephemeral), true);
		Cipher unwrap = Cipher.getInstance("AESWrap");
		unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(xdhKek(x448, ephemeral, k.nativeKey, ka.generateSecret()), "AES"));
		byte[] key = unwrap.unwrap(rest, "AES", Cipher.SECRET_KEY).getEncoded();
		// Only AES-sized keys are accepted, whatever the version.
		if (key.length != 16 && key.length != 24 && key.length != 32) {
			throw new PgpException("wrong key (session key of " + key.length + " bytes)");
		}
		// In version 3, the unwrapped length must also match the algorithm named in the packet,
		// for example 32 octets for AES-256.
		if (!v6 && key.length != Ciphers.keySize(algo)) {
			throw new PgpException("wrong key (session key does not fit " + Ciphers.name(algo) + ")");
		}
		// Builds the same algorithm-then-key shape that checkSessionKeyBlock returns, with zero in
		// front for version 6.
		byte[] out = new byte[key.length + 1];
		out[0] = (byte) algo;
		System.arraycopy(key, 0, out, 1, key.length);
		return out;
	}

	// uniform in [1, n)
	private static BigInteger randomScalar(EcCurves.Curve c, SecureRandom rnd) {
		BigInteger d;
		do {
			// A draw of n's bit length is below 2n, so about half or more of all draws land in [1,
			// n) and the loop ends quickly.
			d = new BigInteger(c.n.bitLength(), rnd);
		} while (d.signum() == 0 || d.compareTo(c.n) >= 0);
		return d;
	}

	/**
	 * The value is fixed to len big-endian octets, then reversed.
	 */
	static byte[] xecEncode(BigInteger u, int len) { // little-endian
		return reverse(EcCurves.fixed(u, len));
	}

	private static PublicKey xecPublic(EcCurves.Curve c, byte[] nativeU) throws GeneralSecurityException {
		return xecPublic(c == EcCurves.CURVE25519 ? "X25519" : "X448", nativeU);
	}

	static PublicKey xecPublic(String name, byte[] nativeU) throws GeneralSecurityException {
		// The native little-endian u is reversed so that BigInteger can read it big-endian.
		byte[] be = reverse(nativeU);
		if (name.equals("X25519")) {
			be[0] &= 0x7f; // the top bit of an X25519 u-coordinate is ignored
		}
		return KeyFactory.getInstance("XDH").generatePublic(new XECPublicKeySpec(new NamedParameterSpec(name), new BigInteger(1, be)));
	}

	private static PrivateKey xecPrivate(EcCurves.Curve c, byte[] nativeScalar) throws GeneralSecurityException {
		return xecPrivate(c == EcCurves.CURVE25519 ? "X25519" : "X448", nativeScalar);
	}

	static PrivateKey xecPrivate(String name, byte[] nativeScalar) throws GeneralSecurityException {
		// The scalar is passed in its native little-endian form with no reordering.
		return KeyFactory.getInstance("XDH").generatePrivate(new XECPrivateKeySpec(new NamedParameterSpec(name), nativeScalar));
	}

	static PublicKey rsaPublic(PgpKey k) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.mpis[0], k.mpis[1]));
	}

	/**
	 * The JCA CRT key needs d mod (p-1), d mod (q-1) and q^-1 mod p, which are all derived here
	 * from d, p and q.
	 */
	static PrivateKey rsaPrivate(PgpKey k, PgpKey.Secret s) throws GeneralSecurityException {
		BigInteger n = k.mpis[0], e = k.mpis[1];
		BigInteger d = s.mpis[0], p = s.mpis[1], q = s.mpis[2];
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q, d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p)));
	}

	private static PublicKey ecPublic(PgpKey k) throws GeneralSecurityException, PgpException {
		// Needs k.curve.jdkSpec, so it is only reached on curves the JDK knows.
		BigInteger[] w = EcCurves.decodePoint(k.curve, k.point);
		return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(w[0], w[1]), k.curve.jdkSpec));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// A copy of a with b appended; neither input is changed.
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	// SIGNING ----------

	/**
	 * @param digest the finished hash of what gets signed
	 */
	static byte[] sign(PgpKey k, PgpKey.Secret s, int hashAlgo, byte[] digest, SecureRandom rnd) throws IOException {
		// The gate runs with both the key and the hash algorithm before anything is signed.
		PgpFips.signWith(k, hashAlgo);
		if (PgpFips.on()) {
			// In FIPS mode, every randomized signature below draws from the module's generator
			// instead of the caller's rnd.
			rnd = Fips.random();
		}
		if (PgpKey.isPostQuantum(k.algorithm)) {
			return PqSig.sign(k, s, digest, rnd);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			switch (k.algorithm) {
				case PgpKey.RSA, PgpKey.RSA_S: {
					Signature sig = Signature.getInstance("NONEwithRSA"); // the DigestInfo is prefixed here
					sig.initSign(rsaPrivate(k, s), rnd);
					// NONEwithRSA applies PKCS#1 v1.5 type 1 padding to exactly the bytes given,
					// so prefixing the DigestInfo yields a standard signature over a hash that is
					// already computed.
					sig.update(concat(Hashes.digestInfoPrefix(hashAlgo), digest));
					Packets.mpiBytes(out, sig.sign());
					return out.toByteArray();
				}
				case PgpKey.DSA: {
					BigInteger p = k.mpis[0], q = k.mpis[1], g = k.mpis[2], x = s.mpis[0];
					// Keeps the leftmost q-sized bits of the digest; a 256-bit digest with a
					// 224-bit q, for example, is shifted right by 32.
					BigInteger h = truncate(digest, q.bitLength());
					while (true) {
						// The nonce is drawn at q's bit length and redrawn until it lies in [1,
						// q).
						BigInteger kk = new BigInteger(q.bitLength(), rnd);
						if (kk.signum() == 0 || kk.compareTo(q) >= 0) {
							continue;
						}
						BigInteger r = g.modPow(kk, p).mod(q);
						BigInteger ss = kk.modInverse(q).multiply(h.add(x.multiply(r))).mod(q);
						// A zero r or s is not allowed, so the loop retries with a new nonce.
						if (r.signum() != 0 && ss.signum() != 0) {
							Packets.mpi(out, r);
							Packets.mpi(out, ss);
							return out.toByteArray();
						}
					}
				}
				case PgpKey.ECDSA: {
					BigInteger[] rs;
					if (PgpFips.on()) {
						// NONEwithECDSA returns a DER sequence, which derToRs splits into r and s.
						Signature sig = Signature.getInstance("NONEwithECDSA");
						sig.initSign(KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec)), rnd);
						sig.update(digest);
						rs = derToRs(sig.sign());
					} else if (k.curve.jdkSpec != null) {
						// P1363 format is r followed by s at equal fixed widths, so splitting at
						// the midpoint recovers both values.
						Signature sig = Signature.getInstance("NONEwithECDSAinP1363Format");
						sig.initSign(KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec)), rnd);
						sig.update(digest);
						byte[] b = sig.sign();
						rs = new BigInteger[] { new BigInteger(1, Arrays.copyOf(b, b.length / 2)), new BigInteger(1, Arrays.copyOfRange(b, b.length / 2, b.length)) };
					} else {
						rs = ecdsaSign(k.curve, s.mpis[0], digest, rnd);
					}
					Packets.mpi(out, rs[0]);
					Packets.mpi(out, rs[1]);
					return out.toByteArray();
				}
				case PgpKey.EDDSA_LEGACY, PgpKey.ED25519, PgpKey.ED448: {
					// Legacy EdDSA keys tell Ed448 apart by their curve, and native keys by their
					// algorithm id.
					boolean ed448 = k.algorithm == PgpKey.ED448 || k.curve == EcCurves.ED448;
					String name = ed448 ? "Ed448" : "Ed25519";
					// The seed and each signature half are 57 octets for Ed448 and 32 for Ed25519.
					int len = ed448 ? 57 : 32;
					// Legacy keys keep the seed as an MPI, which drops leading zeros, so it is
					// unsigned and padded back to len octets. Native keys already hold the raw
					// seed.
					byte[] seed = k.algorithm == PgpKey.EDDSA_LEGACY ? leftPad(unsigned(s.mpis[0]), len) : s.nativeKey;
					Signature sig = Signature.getInstance(name);
					sig.initSign(KeyFactory.getInstance(name).generatePrivate(new EdECPrivateKeySpec(new NamedParameterSpec(name), seed)));
					// The digest is the message given to EdDSA, which hashes it again internally.
					sig.update(digest);
					byte[] b = sig.sign();
					// legacy EdDSA splits the signature into R and S as two MPIs
					if (k.algorithm == PgpKey.EDDSA_LEGACY) {
						// R is the first len octets and S the next len, each written as its own MPI.
						Packets.mpiBytes(out, Arrays.copyOf(b, len));
						Packets.mpiBytes(out, Arrays.copyOfRange(b, len, 2 * len));
					} else {
						// Native algorithms write the raw signature octets with no MPI framing.
						out.write(b);
					}
					return out.toByteArray();
				}
				default:
					throw new PgpException("cannot sign with a " + PgpKey.algorithmName(k.algorithm) + " key");
			}
		} catch (GeneralSecurityException e) {
			throw new PgpException("signing failed: " + e, e);
		}
	}

	// reads the signature fields and checks them against the digest; a JCA failure counts as a bad signature
	static boolean verify(PgpKey k, int hashAlgo, byte[] digest, InputStream fields) throws IOException {
		// The gate runs before any signature fields are read.
		PgpFips.verifyWith(k, hashAlgo);
		if (PgpKey.isPostQuantum(k.algorithm)) {
			return PqSig.verify(k, digest, fields);
		}
		try {
			switch (k.algorithm) {
				case PgpKey.RSA, PgpKey.RSA_S: {
					// Restores the leading zeros that the MPI dropped, up to the modulus length
					// the JCA expects.
					byte[] sigBytes = leftPad(Packets.mpiBytes(fields), (k.mpis[0].bitLength() + 7) / 8);
					Signature sig = Signature.getInstance("NONEwithRSA");
					sig.initVerify(rsaPublic(k));
					sig.update(concat(Hashes.digestInfoPrefix(hashAlgo), digest));
					return sig.verify(sigBytes);
				}
				case PgpKey.DSA: {
					BigInteger p = k.mpis[0], q = k.mpis[1], g = k.mpis[2], y = k.mpis[3];
					BigInteger r = Packets.mpi(fields), s = Packets.mpi(fields);
					// Rejecting r or s outside [1, q) first means s.modInverse below always has an
					// inverse.
					if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0) {
						return false;
					}
					// In FIPS mode, r and s go to the JCA as a DER sequence instead of being
					// checked locally.
					if (PgpFips.on()) {
						Signature sig = Signature.getInstance("NONEwithDSA");
						sig.initVerify(KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g)));
						sig.update(digest);
						return sig.verify(rsToDer(r, s));
					}
					// Standard DSA check: w = s^-1, u1 = h·w and u2 = r·w mod q, then (g^u1 · y^u2
					// mod p) mod q must equal r.
					BigInteger w = s.modInverse(q);
					BigInteger u1 = truncate(digest, q.bitLength()).multiply(w).mod(q);
					BigInteger u2 = r.multiply(w).mod(q);
					return g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q).equals(r);
				}
				case PgpKey.ECDSA: {
					BigInteger r = Packets.mpi(fields), s = Packets.mpi(fields);
					if (k.curve == null || !k.curve.available()) {
						throw new PgpException("unsupported ECDSA curve");
					}
					if (PgpFips.on()) {
						// The same range rule as DSA, with the curve order n as the bound.
						if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(k.curve.n) >= 0 || s.compareTo(k.curve.n) >= 0) {
							return false;
						}
						Signature sig = Signature.getInstance("NONEwithECDSA");
						sig.initVerify(ecPublic(k));
						sig.update(digest);
						return sig.verify(rsToDer(r, s));
					}
					if (k.curve.jdkSpec != null) {
						// n is the order's byte length, for example 32 on P-256. A value longer
						// than n octets cannot fit the P1363 form and fails at once.
						int n = (k.curve.n.bitLength() + 7) / 8;
						Signature sig = Signature.getInstance("NONEwithECDSAinP1363Format");
						sig.initVerify(ecPublic(k));
						sig.update(digest);
						if (r.bitLength() > n * 8 || s.bitLength() > n * 8) {
							return false;
						}
						return sig.verify(concat(EcCurves.fixed(r, n), EcCurves.fixed(s, n)));
					}
					// Local check for curves the JDK lacks, against the decoded public point.
					return ecdsaVerify(k.curve, EcCurves.decodePoint(k.curve, k.point), digest, r, s);
				}
				case PgpKey.EDDSA_LEGACY, PgpKey.ED25519, PgpKey.ED448: {
					boolean ed448 = k.algorithm == PgpKey.ED448 || k.curve == EcCurves.ED448;
					String name = ed448 ? "Ed448" : "Ed25519";
					// Both the public key and each signature half are 57 octets for Ed448 and 32
					// for Ed25519.
					int len = ed448 ? 57 : 32;
					byte[] sigBytes;
					byte[] pub;
					if (k.algorithm == PgpKey.EDDSA_LEGACY) {
						byte[] r = Packets.mpiBytes(fields);
						byte[] s = Packets.mpiBytes(fields);
						// An overlong R or S fails instead of being truncated.
						if (r.length > len || s.length > len) {
							return false;
						}
						sigBytes = concat(leftPad(r, len), leftPad(s, len));
						// The legacy public point must be 0x40 followed by exactly len octets.
						if (k.point.length != len + 1 || k.point[0] != 0x40) {
							throw new PgpException("bad EdDSA public key");
						}
						pub = Arrays.copyOfRange(k.point, 1, k.point.length);
					} else {
						// Native signatures are exactly 2·len raw octets.
						sigBytes = Packets.read(fields, 2 * len);
						pub = k.nativeKey;
					}
					Signature sig = Signature.getInstance(name);
					sig.initVerify(edPublic(name, pub));
					sig.update(digest);
					return sig.verify(sigBytes);
				}
				default:
					throw new PgpException("cannot verify a " + PgpKey.algorithmName(k.algorithm) + " signature");
			}
		} catch (GeneralSecurityException e) {
			// JCA errors such as a malformed key or signature count as a failed check. Unknown
			// algorithms still throw from the default branch.
			return false;
		}
	}

	/**
	 * Signs the raw message with no MPI framing; seed is the raw private key octets.
	 */
	static byte[] edSign(String name, byte[] seed, byte[] msg) throws GeneralSecurityException {
		Signature sig = Signature.getInstance(name);
		sig.initSign(KeyFactory.getInstance(name).generatePrivate(new EdECPrivateKeySpec(new NamedParameterSpec(name), seed)));
		sig.update(msg);
		return sig.sign();
	}

	/**
	 * Mirror of edSign; pub is the native encoding that edPublic parses.
	 */
	static boolean edVerify(String name, byte[] pub, byte[] msg, byte[] signature) throws GeneralSecurityException {
		Signature sig = Signature.getInstance(name);
		sig.initVerify(edPublic(name, pub));
		sig.update(msg);
		return sig.verify(signature);
	}

	// post-quantum keys: KEMs for 35 and 36, signatures otherwise
	static Object[] generatePq(int algo, SecureRandom rnd) throws GeneralSecurityException, IOException {
		// Algorithms 35 and 36 return KEM key material; any other id is passed to the signature
		// generator.
		return algo == PgpKey.MLKEM768_X25519 || algo == PgpKey.MLKEM1024_X448 ? PqKem.generate(algo, rnd) : PqSig.generate(algo, rnd);
	}

	// little-endian y with the x sign in the top bit
	private static PublicKey edPublic(String name, byte[] enc) throws GeneralSecurityException {
		// After reversing, the top bit of the last native octet becomes the top bit of be[0]. It
		// is taken as the x sign and cleared, leaving y.
		byte[] be = reverse(enc);
		boolean xOdd = (be[0] & 0x80) != 0;
		be[0] &= 0x7f;
		return KeyFactory.getInstance(name).generatePublic(new EdECPublicKeySpec(new NamedParameterSpec(name), new EdECPoint(xOdd, new BigInteger(1, be))));
	}

	static byte[] unsigned(BigInteger v) { // without the sign octet
		byte[] b = v.toByteArray();
		// toByteArray adds a zero octet when the top bit is set, so 0xff comes back as 00 ff and
		// is cut to ff. Zero stays a single zero octet.
		return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	// the leftmost bits of the hash
	static BigInteger truncate(byte[] digest, int bits) {
		BigInteger h = new BigInteger(1, digest);
		// For example, a 64-byte digest with a 256-bit order gives extra 256, so h is shifted
		// right by 256 bits. A shorter digest is used unchanged.
		int extra = digest.length * 8 - bits;
		return extra > 0 ? h.shiftRight(extra) : h;
	}

	// ECDSA on curves the JDK lacks
	private static BigInteger[] ecdsaSign(EcCurves.Curve c, BigInteger d, byte[] digest, SecureRandom rnd) {
		// The same truncation to the order's bit length that ecdsaVerify uses.
		BigInteger e = truncate(digest, c.n.bitLength());
		while (true) {
			BigInteger k = randomScalar(c, rnd);
			// r is the x coordinate of k·G reduced mod n; a zero r retries with a new k.
			BigInteger r = EcCurves.affine(c, EcCurves.mul(c, k, EcCurves.base(c)))[0].mod(c.n);
			if (r.signum() == 0) {
				continue;
			}
			// s = k^-1 · (e + d·r) mod n; a zero s also retries.
			BigInteger s = k.modInverse(c.n).multiply(e.add(d.multiply(r))).mod(c.n);
			if (s.signum() != 0) {
				return new BigInteger[] { r, s };
			}
		}
	}

	private static boolean ecdsaVerify(EcCurves.Curve c, BigInteger[] q, byte[] digest, BigInteger r, BigInteger s) {
		// Out-of-range r or s fails before s.modInverse is reached.
		if (r.signum() <= 0 || r.compareTo(c.n) >= 0 || s.signum() <= 0 || s.compareTo(c.n) >= 0) {
			return false;
		}
		BigInteger e = truncate(digest, c.n.bitLength());
		BigInteger w = s.modInverse(c.n);
		// Computes u1·G + u2·Q with u1 = e·w and u2 = r·w mod n.
		BigInteger[] p = EcCurves.add(c, EcCurves.mul(c, e.multiply(w).mod(c.n), EcCurves.base(c)), EcCurves.mul(c, r.multiply(w).mod(c.n), q));
		// The point at infinity has no x coordinate, so it counts as a failed check.
		if (EcCurves.isInfinity(p)) {
			return false;
		}
		return EcCurves.affine(c, p)[0].mod(c.n).equals(r);
	}

	static BigInteger[] derToRs(byte[] der) throws PgpException {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(der);
			// Expects a SEQUENCE tag (0x30) holding two INTEGER tags (0x02).
			if (in.read() != 0x30) {
				throw new PgpException("not a DER signature");
			}
			// The sequence length is read only to get to the first INTEGER.
			derLength(in);
			BigInteger[] rs = new BigInteger[2];
			for (int i = 0; i < 2; i++) {
				if (in.read() != 0x02) {
					throw new PgpException("not a DER signature");
				}
				byte[] v = new byte[derLength(in)];
				if (in.readNBytes(v, 0, v.length) != v.length) {
					throw new PgpException("a DER signature cut short");
				}
				// A DER INTEGER may carry a leading zero octet; reading it as unsigned ignores
				// that octet.
				rs[i] = new BigInteger(1, v);
			}
			return rs;
		} catch (IOException e) {
			throw new PgpException("not a DER signature: " + e.getMessage(), e);
		}
	}

	private static int derLength(ByteArrayInputStream in) throws PgpException {
		// Short form is a single octet below 0x80. 0x81 and 0x82 introduce one or two length
		// octets, for example 81 C8 for 200.
		int l = in.read();
		if (l < 0) {
			throw new PgpException("a DER signature cut short");
		} else if (l < 0x80) {
			return l;
		}
		int n = l & 0x7f;
		if (n < 1 || n > 2) { // long forms of one or two octets only
			throw new PgpException("a DER length of " + n + " bytes");
		}
		int v = 0;
		for (int i = 0; i < n; i++) {
			v = v << 8 | in.read();
		}
		return v;
	}

	static byte[] rsToDer(BigInteger r, BigInteger s) {
		// toByteArray gives minimal two's complement, including a zero octet when the top bit is
		// set, which a positive DER INTEGER needs.
		byte[] a = r.toByteArray(), b = s.toByteArray();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		derPart(body, 0x02, a);
		derPart(body, 0x02, b);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		derPart(out, 0x30, body.toByteArray());
		return out.toByteArray();
	}

	private static void derPart(ByteArrayOutputStream out, int tag, byte[] v) {
		out.write(tag);
		// Lengths below 128 use the short form, and longer ones use 0x81 or 0x82; for example, 200
		// is written as 81 C8.
		if (v.length < 0x80) {
			out.write(v.length);
		} else if (v.length < 0x100) {
			out.write(0x81);
			out.write(v.length);
		} else {
			out.write(0x82);
			out.write(v.length >>> 8);
			out.write(v.length);
		}
		out.write(v, 0, v.length);
	}

	// GENERATE ----------

	// a NIST curve key: public fields (curve OID, point, and KDF parameters for encryption keys) and the secret scalar
	static Object[] generateEc(EcCurves.Curve curve, boolean signing, SecureRandom rnd) throws GeneralSecurityException, IOException {
		// Refuses anything other than P-256, P-384 and P-521 before generating a key.
		if (!PgpFips.nistCurve(curve)) {
			throw new PgpException("only the NIST curves P-256, P-384 and P-521 are made here");
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(curve.jdkSpec, rnd);
		KeyPair kp = g.generateKeyPair();
		ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(curve.oid.length);
		m.write(curve.oid);
		// Public fields: OID length, OID, then the encoded point as an MPI.
		Packets.mpiBytes(m, EcCurves.encodePoint(curve, new BigInteger[] { w.getAffineX(), w.getAffineY() }));
		if (!signing) {
			// KDF hash and wrap cipher sized to the curve
			int h = curve == EcCurves.P256 ? 8 : (curve == EcCurves.P384 ? 9 : 10);
			int c = curve == EcCurves.P256 ? 7 : 9;
			m.write(new byte[] { 3, 1, (byte) h, (byte) c });
		}
		BigInteger d = ((ECPrivateKey) kp.getPrivate()).getS();
		// The Secret holds only the scalar d, with no native key.
		return new Object[] { m.toByteArray(), new PgpKey.Secret(new BigInteger[] { d }, null) };
	}

	// an RSA key with p < q and u = p^-1 mod q
	static Object[] generateRsa(int bits, SecureRandom rnd) throws GeneralSecurityException, IOException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// F4 is the public exponent 65537.
		g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), rnd);
		KeyPair kp = g.generateKeyPair();
		RSAPrivateCrtKey pk = (RSAPrivateCrtKey) kp.getPrivate();
		BigInteger p = pk.getPrimeP(), q = pk.getPrimeQ();
		// Swapping makes p < q, so the stored u can be p^-1 mod q. rsaPrivate derives the JCA's
		// q^-1 mod p on its own.
		if (p.compareTo(q) > 0) {
			BigInteger t = p;
			p = q;
			q = t;
		}
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		Packets.mpi(m, pk.getModulus());
		Packets.mpi(m, pk.getPublicExponent());
		// The order d, p, q, u matches indices 0, 1 and 2 that rsaPrivate reads.
		PgpKey.Secret s = new PgpKey.Secret(new BigInteger[] { pk.getPrivateExponent(), p, q, p.modInverse(q) }, null);
		return new Object[] { m.toByteArray(), s };
	}

	// the native key algorithms: raw public key octets and the native secret
	static Object[] generateNative(int algo, SecureRandom rnd) throws GeneralSecurityException {
		return switch (algo) {
			case PgpKey.X25519, PgpKey.X448 -> {
				String name = algo == PgpKey.X25519 ? "X25519" : "X448";
				KeyPairGenerator g = KeyPairGenerator.getInstance(name);
				g.initialize(new NamedParameterSpec(name), rnd);
				KeyPair kp = g.generateKeyPair();
				// The public key is the raw little-endian u at 32 or 56 octets; the secret is the
				// JCA scalar kept as native bytes.
				byte[] u = xecEncode(((XECPublicKey) kp.getPublic()).getU(), algo == PgpKey.X25519 ? 32 : 56);
				yield new Object[] { u, new PgpKey.Secret(null, ((XECPrivateKey) kp.getPrivate()).getScalar().orElseThrow()) };
			}
			case PgpKey.ED25519, PgpKey.ED448 -> {
				String name = algo == PgpKey.ED25519 ? "Ed25519" : "Ed448";
				int len = algo == PgpKey.ED25519 ? 32 : 57;
				KeyPairGenerator g = KeyPairGenerator.getInstance(name);
				g.initialize(new NamedParameterSpec(name), rnd);
				KeyPair kp = g.generateKeyPair();
				EdECPoint pt = ((EdECPublicKey) kp.getPublic()).getPoint();
				// y is written little-endian at 32 or 57 octets, the same layout edPublic parses
				// back.
				byte[] y = reverse(EcCurves.fixed(pt.getY(), len));
				// the sign of x goes into the top bit of the last octet
				if (pt.isXOdd()) {
					y[len - 1] |= 0x80;
				}
				yield new Object[] { y, new PgpKey.Secret(null, ((EdECPrivateKey) kp.getPrivate()).getBytes().orElseThrow()) };
			}
			// Any other id is rejected as a GeneralSecurityException, not a PgpException.
			default -> throw new GeneralSecurityException("not a native key algorithm: " + algo);
		};
	}

	// legacy Ed25519 and Curve25519 keys
	static Object[] generate25519(boolean signing, SecureRandom rnd) throws GeneralSecurityException, IOException {
		// Both branches write OID length, OID and a 0x40-prefixed point as an MPI.
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		if (signing) { // Ed25519
			KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
			g.initialize(new NamedParameterSpec("Ed25519"), rnd);
			KeyPair kp = g.generateKeyPair();
			// The 32-octet seed becomes the secret; sign() pads it back to 32 after the MPI drops
			// leading zeros.
			byte[] seed = ((EdECPrivateKey) kp.getPrivate()).getBytes().orElseThrow();
			EdECPoint p = ((EdECPublicKey) kp.getPublic()).getPoint();
			byte[] y = reverse(EcCurves.fixed(p.getY(), 32));
			if (p.isXOdd()) {
				y[31] |= 0x80;
			}
			m.write(EcCurves.ED25519.oid.length);
			m.write(EcCurves.ED25519.oid);
			Packets.mpiBytes(m, concat(new byte[] { 0x40 }, y));
			// The seed is stored as an unsigned BigInteger, which is the legacy EdDSA secret MPI.
			return new Object[] { m.toByteArray(), new PgpKey.Secret(new BigInteger[] { new BigInteger(1, seed) }, null) };
		}
		// Curve25519: the scalar is stored clamped and big-endian
		KeyPairGenerator g = KeyPairGenerator.getInstance("X25519");
		g.initialize(new NamedParameterSpec("X25519"), rnd);
		KeyPair kp = g.generateKeyPair();
		byte[] scalar = ((XECPrivateKey) kp.getPrivate()).getScalar().orElseThrow();
		// Clears the low three bits and the top bit and sets bit 254. X25519 applies this same
		// clamping to any scalar during agreement, so the public u is unchanged.
		scalar[0] &= 0xf8;
		scalar[31] &= 0x7f;
		scalar[31] |= 0x40;
		byte[] u = xecEncode(((XECPublicKey) kp.getPublic()).getU(), 32);
		m.write(EcCurves.CURVE25519.oid.length);
		m.write(EcCurves.CURVE25519.oid);
		Packets.mpiBytes(m, concat(new byte[] { 0x40 }, u));
		m.write(new byte[] { 3, 1, 8, 7 }); // KDF: SHA-256, AES-128
		// Reversing gives the big-endian MPI form; ecdhDecrypt reverses it back before XDH.
		return new Object[] { m.toByteArray(), new PgpKey.Secret(new BigInteger[] { new BigInteger(1, reverse(scalar)) }, null) };
	}
}
