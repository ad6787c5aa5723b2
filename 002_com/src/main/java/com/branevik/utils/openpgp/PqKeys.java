/*
 * Derives and rebuilds ML-KEM and ML-DSA keys through the platform's JCA providers, with the seed
 * serving as the whole secret. fromSeed turns a seed into a key pair by handing the key generator
 * a SeedRandom that can supply only that seed; generate and privateKey both go through it. Public
 * keys travel raw: raw cuts them out of the X.509 encoding, and publicKey rebuilds the encoding by
 * prepending a prefix learned once per parameter set. Every provider path calls require first, and
 * available caches whether the provider exists.
 */
package com.branevik.utils.openpgp;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KEM;

/**
 * The post-quantum OpenPGP keys, ML-KEM and ML-DSA, over Java's built-in "ML-KEM" and "ML-DSA".
 * Use available() to know whether this Java has them; require() refuses when it does not.
 *
 * The secret key is the seed (64 octets for ML-KEM, 32 for ML-DSA). The key pair is derived
 * from it by a key generator fed a SecureRandom that hands out the seed and nothing else.
 */
public final class PqKeys {

	public static final String ML_KEM_768 = "ML-KEM-768";

	public static final String ML_KEM_1024 = "ML-KEM-1024";
	public static final String ML_DSA_65 = "ML-DSA-65";
	public static final String ML_DSA_87 = "ML-DSA-87";

	/** The X.509 SubjectPublicKeyInfo prefix before the raw public key, per parameter set,
	 *  taken from a generated key. */
	private static final ConcurrentHashMap<String, byte[]> X509_HEADERS = new ConcurrentHashMap<>();

	/**
	 * null means the provider has not been probed yet. The field is volatile so that a stored
	 * result is seen by other threads.
	 */
	private static volatile Boolean available;

	private PqKeys() {}

	/** Whether the post-quantum keys can be used in this Java. The result is cached. */
	public static boolean available() {
		Boolean a = available;
		if (a == null) {
			try {
				// These probe the three lookups the class relies on. Any failure, including a
				// LinkageError when the KEM class itself is missing, counts as unavailable.
				KeyPairGenerator.getInstance(ML_KEM_768);
				KeyPairGenerator.getInstance(ML_DSA_65);
				KEM.getInstance("ML-KEM");
				a = Boolean.TRUE;
			}
			catch (GeneralSecurityException | RuntimeException | LinkageError e) {
				a = Boolean.FALSE;
			}
			// Concurrent first calls may each probe and store a result; later calls read the
			// cached value.
			available = a;
		}
		return a;
	}

	/** Refuses when this Java lacks the post-quantum keys. */
	public static void require() throws PgpException {
		if (!available())
			throw new PgpException(10, "post-quantum PGP keys need Java 24 or later, or Java 21 from 21.0.13 (this server runs " + System.getProperty("java.version") + ")");
	}

	/** The seed, 32 octets, except 64 for the ML-KEM (d || z). */
	static int seedSize(String param) {
		// Any name starting with ML-KEM gets 64 (d || z); every other name, including both ML-DSA
		// sets, gets 32.
		return param.startsWith("ML-KEM") ? 64 : 32;
	}

	/** The size of the raw public key. */
	static int publicSize(String param) {
		switch (param) {
			case ML_KEM_768: return 1184;
			case ML_KEM_1024: return 1568;
			case ML_DSA_65: return 1952;
			// The default case answers for ML-DSA-87 and for any unrecognised name.
			default: return 2592;
		}
	}

	private static String family(String param) {
		// KeyFactory takes the family name, not the full parameter-set name.
		return param.startsWith("ML-KEM") ? "ML-KEM" : "ML-DSA";
	}

	/**
	 * A SecureRandom that returns the seed and nothing else; it throws if the key generator asks
	 * for more than the seed. used() says whether the seed was consumed whole.
	 */
	private static final class SeedRandom extends SecureRandom {
		private static final long serialVersionUID = 1L;
		private final byte[] seed;
		private int pos = 0;

		SeedRandom(byte[] seed) {
			super(new byte[0]);
			this.seed = seed;
		}

		@Override
		public void nextBytes(byte[] out) {
			// Requests are served in order from pos. A request that would run past the end throws
			// IllegalStateException, which fromSeed catches and reports. With a 64-octet ML-KEM
			// seed, two 32-octet requests consume it exactly.
			if (pos + out.length > seed.length)
				throw new IllegalStateException("the key generator asked for more than the seed");
			System.arraycopy(seed, pos, out, 0, out.length);
			pos += out.length;
		}

		boolean used() {
			// This is true only when every seed octet was handed out; fromSeed refuses a key pair
			// built from a shorter read.
			return pos == seed.length;
		}
	}

	/**
	 * Derives the key pair from its seed. A key generator that does not consume exactly the
	 * seed is refused, as its key would not be the one of the seed.
	 */
	static KeyPair fromSeed(String param, byte[] seed) throws PgpException {
		require();
		// The length is checked first, so a wrong-sized seed never reaches the generator.
		if (seed.length != seedSize(param))
			throw new PgpException(param + " seed of " + seed.length + " bytes");
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(param);
			SeedRandom r = new SeedRandom(seed);
			// Initializing with the SeedRandom makes generateKeyPair draw its randomness from the
			// seed rather than from a system source.
			g.initialize(new NamedParameterSpec(param), r);
			KeyPair kp = g.generateKeyPair();
			if (!r.used())
				throw new PgpException("this Java's " + param + " key generator does not take the seed whole");
			return kp;
		}
		catch (GeneralSecurityException | IllegalStateException e) {
			throw new PgpException(param + " key from its seed failed: " + e.getMessage(), e);
		}
	}

	/** The key from the secret and its public key: the key that comes from the seed must be
	 *  that public key. */
	static PrivateKey privateKey(String param, byte[] seed, byte[] rawPublic) throws PgpException {
		KeyPair kp = fromSeed(param, seed);
		// MessageDigest.isEqual compares the derived raw public key with the stored one. A
		// mismatch means the secret and public halves do not pair, and no private key is returned.
		if (!MessageDigest.isEqual(raw(param, kp.getPublic()), rawPublic))
			throw new PgpException("the " + param + " secret key does not belong to its public key (damaged or forged key)");
		return kp.getPrivate();
	}

	/** Generates a key pair: {seed, raw public}. */
	static byte[][] generate(String param, SecureRandom rnd) throws PgpException {
		byte[] seed = new byte[seedSize(param)];
		// The seed comes from the caller's SecureRandom, and the public part is derived from it
		// through fromSeed. Generated keys and later privateKey calls therefore use the same
		// derivation.
		rnd.nextBytes(seed);
		return new byte[][]{seed, raw(param, fromSeed(param, seed).getPublic())};
	}

	/** The raw public key, the last publicSize octets of the encoding. */
	static byte[] raw(String param, PublicKey k) throws PgpException {
		byte[] enc = k.getEncoded();
		int n = publicSize(param);
		if (enc.length < n)
			throw new PgpException(param + " public key of " + enc.length + " bytes");
		// The raw key is the tail of the encoding, for example the last 1184 octets for
		// ML-KEM-768. Whatever precedes it is treated as the X.509 prefix.
		return Arrays.copyOfRange(enc, enc.length - n, enc.length);
	}

	/** The public key from the raw one, behind the X.509 prefix. */
	static PublicKey publicKey(String param, byte[] rawPublic) throws PgpException {
		require();
		if (rawPublic.length != publicSize(param))
			throw new PgpException(param + " public key of " + rawPublic.length + " bytes");
		try {
			byte[] h = X509_HEADERS.get(param);
			if (h == null) {
				// The first call for a parameter set generates a throwaway key pair with default
				// randomness only to learn the prefix: the encoding minus its last publicSize
				// octets. Later calls reuse the cached prefix; concurrent first calls may each
				// compute and put one.
				byte[] enc = KeyPairGenerator.getInstance(param).generateKeyPair().getPublic().getEncoded();
				h = Arrays.copyOf(enc, enc.length - publicSize(param));
				X509_HEADERS.put(param, h);
			}
			byte[] x = Arrays.copyOf(h, h.length + rawPublic.length);
			System.arraycopy(rawPublic, 0, x, h.length, rawPublic.length);
			// KeyFactory parses prefix || raw as a SubjectPublicKeyInfo. A raw key of the right
			// length but with content the provider rejects raises a GeneralSecurityException,
			// which becomes a PgpException.
			return KeyFactory.getInstance(family(param)).generatePublic(new X509EncodedKeySpec(x));
		}
		catch (GeneralSecurityException e) {
			throw new PgpException("bad " + param + " public key: " + e.getMessage(), e);
		}
	}
}
