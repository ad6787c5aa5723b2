/*
 * Models one OpenPGP key packet, public or secret, and turns its body into fields, a fingerprint,
 * a key ID and capability checks. A private constructor reads the version, creation time and
 * algorithm, then the algorithm's public material, and keeps exactly the bytes it consumed as the
 * public body. That body alone feeds the fingerprint, and with it the key ID, and for AEAD
 * protection it also forms the additional data. parseSecret reads the protection header that
 * follows and keeps the encrypted bytes until unlock decrypts, checks and parses them into a
 * Secret. setSecret and getSecretBody go the other way and write a protected or unprotected secret
 * part back out.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An OpenPGP public or secret key, versions 2 to 6. Public keys: RSA,
 * ElGamal, DSA, ECDH, ECDSA, legacy EdDSA, X25519/X448, Ed25519/Ed448 and the
 * post-quantum combinations (ML-KEM+X25519/X448 for encryption,
 * ML-DSA+Ed25519/Ed448 and SLH-DSA for signatures).
 *
 * <p>A secret key stores the secret MPIs/native key bytes, protected or not;
 * {@link #unlock} recovers them with the right passphrase. A secret part that
 * cannot be read leaves the key usable as a public key, with the reason.</p>
 */
public final class PgpKey {

	// public-key algorithm numbers
	public static final int RSA = 1;
	public static final int RSA_E = 2;
	public static final int RSA_S = 3;
	public static final int ELGAMAL = 16;
	public static final int DSA = 17;
	public static final int ECDH = 18;
	public static final int ECDSA = 19;
	public static final int ELGAMAL_ES = 20;
	public static final int EDDSA_LEGACY = 22;
	public static final int X25519 = 25;
	public static final int X448 = 26;
	public static final int ED25519 = 27;
	public static final int ED448 = 28;
	// post-quantum combinations
	public static final int MLDSA65_ED25519 = 30;
	public static final int MLDSA87_ED448 = 31;
	public static final int SLHDSA_SHAKE_128S = 32;
	public static final int SLHDSA_SHAKE_128F = 33;
	public static final int SLHDSA_SHAKE_256S = 34;
	public static final int MLKEM768_X25519 = 35;
	public static final int MLKEM1024_X448 = 36;

	/** The secret half of a key: MPIs (RSA/ElGamal/DSA/ECDH/ECDSA/legacy
	 *  EdDSA), or the native key bytes (X25519/X448/Ed25519/Ed448, and the
	 *  post-quantum private material). */
	public static final class Secret {
		/**
		 * For RSA this holds d, p, q, u; for the discrete-log and ECC algorithms it holds a single
		 * x; it is null when nativeKey is used.
		 */
		public final BigInteger[] mpis;
		public final byte[] nativeKey;
		Secret(BigInteger[] mpis, byte[] nativeKey) {
			this.mpis = mpis;
			this.nativeKey = nativeKey;
		}
	}

	/**
	 * Checked in the constructor to lie between 2 and 6 inclusive; anything else fails to parse.
	 */
	public final int version;
	public final long created;
	/** Version 3 only: the validity period in days, 0 for none. */
	private final int v3ValidDays;
	/**
	 * Kept even when the number is unknown, so such a key still parses as long as its material can
	 * be framed.
	 */
	public final int algorithm;
	/** Raw public packet body, version..key material (hashed for the
	 *  fingerprint). */
	private final byte[] publicBody;
	/** Public MPIs as {@link BigInteger}: n,e / p,g,y / p,q,g,y. */
	BigInteger[] mpis;
	/** ECC keys only: the curve, the raw public point and, for ECDH, the KDF
	 *  hash and cipher. */
	EcCurves.Curve curve;
	byte[] point;
	int kdfHash;
	int kdfCipher;
	/** Public key bytes of X25519/X448/Ed25519/Ed448 and post-quantum keys. */
	byte[] nativeKey;
	/** 20 bytes (v4, SHA-1), 32 bytes (v5/v6, SHA-256) or the v3 MD5 (16). */
	private final byte[] fingerprint;

	// ---- secret part ----
	private boolean hasSecret = false;
	/**
	 * 0 means unprotected, 253 AEAD, 254 CFB with a SHA-1 check, 255 CFB with a 2-octet sum; any
	 * other nonzero value is itself the cipher number (the legacy form).
	 */
	private int s2kUsage;
	/**
	 * The protection cipher's algorithm number; 0 when the key is unprotected.
	 */
	private int symAlgo;
	/** AEAD algorithm number, for S2K usage 253. */
	private int aeadAlgo;
	/** Whether the packet is a secret subkey (tag C7) rather than a primary
	 *  secret key (tag C5); enters the AEAD additional data. */
	private boolean subkey;
	/**
	 * Null when the key is unprotected or uses the legacy usage-octet form.
	 */
	private S2k s2k;
	private byte[] iv;          //  secret-part cipher IV (or AEAD nonce)
	private byte[] secretData;  //  the secret part as stored, with its checksum or AEAD tag
	private byte[] rawSecret;   //  the secret part as read, verbatim
	/** Set when the secret part cannot be parsed or used: operations report
	 *  it with the reason, the key stays usable as a public key. */
	private String unusable;

	/**
	 * Public-key form: the whole body counts as the public body.
	 */
	private PgpKey(byte[] publicBody) throws IOException {
		this(publicBody, true);
	}

	/**
	 * whole is false for a secret-key body, where parsing must stop at the end of the public
	 * material so that the rest can be read as the secret part.
	 */
	private PgpKey(byte[] body, boolean whole) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		// Reads the first octet; every later field depends on it.
		version = Packets.need(in);
		if (version != 2 && version != 3 && version != 4 && version != 5 && version != 6) {
			throw new PgpException("OpenPGP key version " + version + " is not supported");
		}
		created = Packets.u32(in);
		// Two octets, high one first, present only on v2/v3 keys. For example 0x01 0x6D gives 365
		// days.
		v3ValidDays = version <= 3 ? (Packets.need(in) << 8) | Packets.need(in) : 0;
		algorithm = Packets.need(in);
		if (version <= 3 && algorithm != RSA && algorithm != RSA_E && algorithm != RSA_S) {
			throw new PgpException("v3 keys other than RSA are not supported");
		}
		// -1 marks "no length field" (v2 to v4); the default branch uses that to decide whether an
		// unknown algorithm can be skipped.
		long materialLength = version >= 5 ? Packets.u32(in) : -1;
		switch (algorithm) {
			case RSA, RSA_E, RSA_S -> mpis = new BigInteger[] { //  n, e
					Packets.mpi(in), Packets.mpi(in) };
			case ELGAMAL, ELGAMAL_ES -> mpis = new BigInteger[] { //  p, g, y
					Packets.mpi(in), Packets.mpi(in), Packets.mpi(in) };
			case DSA -> mpis = new BigInteger[] { //  p, q, g, y
					Packets.mpi(in), Packets.mpi(in), Packets.mpi(in), Packets.mpi(in) };
			case ECDH, ECDSA, EDDSA_LEGACY -> {
				int len = Packets.need(in);
				// Zero and 255 are reserved OID lengths, and both are rejected before any OID
				// bytes are read.
				if (len == 0 || len == 0xFF) {
					throw new PgpException("reserved curve OID length");
				}
				byte[] oid = Packets.read(in, len);
				// The raw OID octets choose the curve; any failure in that lookup comes from
				// EcCurves.
				curve = EcCurves.byOid(oid);
				// The point is kept as raw MPI bytes rather than a BigInteger, so that compressed
				// or prefixed encodings stay intact.
				point = Packets.mpiBytes(in);
				if (algorithm == ECDH) {
					int kl = Packets.need(in);
					byte[] kdf = Packets.read(in, kl);
					// Needs at least three KDF octets with 1 first; after that, octet 1 is the
					// hash and octet 2 the cipher. Any extra octets are read and ignored.
					if (kl < 3 || kdf[0] != 1) {
						throw new PgpException("unsupported ECDH KDF parameters");
					}
					kdfHash = kdf[1] & 0xFF;
					kdfCipher = kdf[2] & 0xFF;
				}
			}
			// Fixed-size native keys carry no length prefix, so the size comes from the algorithm
			// alone.
			case X25519 -> nativeKey = Packets.read(in, 32);
			case X448 -> nativeKey = Packets.read(in, 56);
			case ED25519 -> nativeKey = Packets.read(in, 32);
			case ED448 -> nativeKey = Packets.read(in, 57);
			case MLDSA65_ED25519, MLDSA87_ED448, SLHDSA_SHAKE_128S, SLHDSA_SHAKE_128F, SLHDSA_SHAKE_256S,
					MLKEM768_X25519, MLKEM1024_X448 -> nativeKey = Packets.read(in, pqPublicSize(algorithm));
			default -> {
				// v5/v6 keys carry a material length, so an unknown algorithm
				// can be skipped. Without it, a public key keeps the rest as
				// its body, while a secret key cannot be framed.
				if (materialLength >= 0 && materialLength <= in.available()) {
					// Only works when the declared length fits within what remains of the body;
					// otherwise a public key simply keeps the rest.
					in.skipNBytes(materialLength); //  kept only as raw bytes
				}
				else if (!whole) {
					throw new PgpException("unknown public key algorithm " + algorithm + " in a secret key");
				}
			}
		}
		//  a secret-key read keeps only the bytes consumed as the public body;
		//  the rest is the secret part
		publicBody = whole ? body : java.util.Arrays.copyOf(body, body.length - in.available());
		// Must come after publicBody and the MPIs are set, because computeFingerprint reads both.
		fingerprint = computeFingerprint();
	}

	/** Whether the algorithm number is one of the post-quantum combinations
	 *  (30 to 36). */
	public static boolean isPostQuantum(int algo) {
		// Uses the contiguous 30 to 36 range, so adding a number outside it will not be treated as
		// post-quantum.
		return algo >= MLDSA65_ED25519 && algo <= MLKEM1024_X448;
	}

	/** Public material size of a post-quantum key. */
	static int pqPublicSize(int algo) {
		// The default arm covers MLKEM1024_X448. An unknown algorithm never reaches this method,
		// because callers first check isPostQuantum or list the algorithms explicitly.
		return switch (algo) {
			case MLKEM768_X25519 -> 1216; //  32 X25519 + ML-KEM-768 ek 1184
			case MLDSA65_ED25519 -> 1984; //  32 Ed25519 + ML-DSA-65 pk 1952
			case MLDSA87_ED448 -> 2649; //  57 Ed448 + ML-DSA-87 pk 2592
			case SLHDSA_SHAKE_128S, SLHDSA_SHAKE_128F -> 32;
			case SLHDSA_SHAKE_256S -> 64;
			default -> 1624; //  ML-KEM-1024+X448: 56 X448 + ML-KEM-1024 ek 1568
		};
	}

	/** Secret material size of a post-quantum key. */
	static int pqSecretSize(int algo) {
		return switch (algo) {
			case MLKEM768_X25519 -> 96; //  32 X25519 + ML-KEM-768 seed 64
			case MLDSA65_ED25519 -> 64; //  32 Ed25519 + ML-DSA-65 seed 32
			case MLDSA87_ED448 -> 89; //  57 Ed448 + ML-DSA-87 seed 32
			case SLHDSA_SHAKE_128S, SLHDSA_SHAKE_128F -> 64; //  SK.seed||SK.prf||PK.seed||PK.root
			case SLHDSA_SHAKE_256S -> 128;
			default -> 120; //  ML-KEM-1024+X448: 56 X448 + ML-KEM-1024 seed 64
		};
	}

	/** Post-quantum material belongs to version 6 keys, and ML-KEM+X25519 also
	 *  to version 4 subkeys. Returns why the algorithm does not fit this key
	 *  version, null when it does. */
	public String versionProblem() {
		// Classical algorithms never have a version problem. canEncrypt and canSign both refuse a
		// key for which this returns a message.
		if (!isPostQuantum(algorithm)) return null;
		if (version == 6) return null;
		if (algorithm == MLKEM768_X25519 && version == 4) return null;
		return algorithmName(algorithm) + " is only for version 6 keys"
				+ (algorithm == MLKEM768_X25519 ? " and version 4 subkeys" : "")
				+ ", not version " + version;
	}

	/** Parses a public key packet body. */
	public static PgpKey parsePublic(byte[] body) throws IOException {
		return new PgpKey(body);
	}

	/** Parses a secret key as a primary key. */
	public static PgpKey parseSecret(byte[] body) throws IOException {
		return parseSecret(body, false);
	}

	/** Parses a secret key packet body; a secret part this library cannot
	 *  read keeps the key usable as a public one, with the reason. The subkey
	 *  flag selects the tag-C7 AEAD additional data. */
	public static PgpKey parseSecret(byte[] body, boolean subkey) throws IOException {
		// Parses the public part with whole=false, so publicBody ends exactly where the secret
		// part begins.
		PgpKey k = new PgpKey(body, false);
		k.subkey = subkey;
		int pubLen = k.publicBody.length;
		k.hasSecret = true;
		// Keeps the secret bytes verbatim so that getSecretBody can write an unchanged key back
		// byte-exactly.
		k.rawSecret = java.util.Arrays.copyOfRange(body, pubLen, body.length);
		try {
			k.readSecretPart(new ByteArrayInputStream(k.rawSecret));
		}
		catch (IOException e) { //  unsupported or unknown: stays public-only
			// String.valueOf turns a null message into the text "null", so unusable is never null
			// after a failure; that non-null value is the flag the other methods test.
			k.unusable = String.valueOf(e.getMessage());
			// Clears the partly read protection fields, so that isSecretStub and isProtected do
			// not act on half-parsed values.
			k.s2kUsage = 0;
			k.s2k = null;
			k.iv = null;
			k.secretData = null;
		}
		return k;
	}

	/** Reads the secret part after the public material. */
	private void readSecretPart(InputStream in) throws IOException {
		if (version == 5) {
			throw new PgpException("v5 secret keys are not supported");
		}
		// The first secret octet (S2K usage) decides which of the layouts below follows.
		s2kUsage = Packets.need(in);
		//  a version 6 secret key allows only S2K usage 0, 253 (AEAD) or
		//  254 (CFB)
		if (version == 6 && s2kUsage != 0 && s2kUsage != 253 && s2kUsage != 254) {
			throw new PgpException("a version 6 secret key cannot be protected with S2K usage " + s2kUsage);
		}
		if (version == 6 && s2kUsage != 0) {
			// v6 wraps cipher, AEAD algorithm, S2K spec and IV in one frame behind a one-octet
			// length, so the IV's size comes from what is left of that frame.
			InputStream f = new ByteArrayInputStream(Packets.read(in, Packets.need(in)));
			symAlgo = Packets.need(f);
			if (s2kUsage == 253) aeadAlgo = Packets.need(f);
			s2k = S2k.read(new ByteArrayInputStream(Packets.read(f, Packets.need(f))));
			// Whatever remains in the frame after the S2K spec is taken as the IV or nonce; the
			// next line checks its length.
			iv = f.readAllBytes();
			// For AEAD the nonce size depends on the AEAD mode; for CFB the IV is one cipher
			// block, for example 16 octets for AES.
			int want = s2kUsage == 253 ? Aead.nonceSize(aeadAlgo) : Ciphers.blockSize(symAlgo);
			if (iv.length != want) throw new PgpException("bad secret key IV (" + iv.length + " bytes)");
		}
		else if (s2kUsage == 254 || s2kUsage == 255) {
			// Usages 254 and 255 share the same layout: a cipher octet, then an S2K spec.
			symAlgo = Packets.need(in);
			s2k = S2k.read(in);
		}
		else if (s2kUsage == 253) {
			//  AEAD protection before version 6; v6 uses the length-prefixed
			//  frame above
			symAlgo = Packets.need(in);
			aeadAlgo = Packets.need(in);
			s2k = S2k.read(in);
			iv = Packets.read(in, Aead.nonceSize(aeadAlgo));
		}
		else if (s2kUsage != 0) { //  legacy: usage octet is the cipher
			symAlgo = s2kUsage;
			s2k = null;
		}
		//  the Argon2 S2K protects a secret key only together with AEAD
		//  (S2K usage 253), never the CFB usages
		if (s2k != null && s2k.type == S2k.ARGON2 && s2kUsage != 253) {
			throw new PgpException("Argon2 protects a secret key only together with AEAD (RFC 9580 3.7.2.1)");
		}
		//  before version 6 the CFB IV follows for every protected usage but
		//  AEAD, except on a GnuPG stub (S2K type 101)
		if (version < 6 && s2kUsage != 0 && s2kUsage != 253 && (s2k == null || s2k.type != S2k.GNU_DUMMY)) {
			iv = Packets.read(in, Ciphers.blockSize(symAlgo));
		}
		// Everything left over is kept as stored: ciphertext plus checksum, or ciphertext plus
		// AEAD tag.
		secretData = in.readAllBytes(); //  encrypted bytes + checksum
	}

	/** The packet tag octet, part of the AEAD additional data. */
	private int tagOctet() {
		// 0xC5 for a primary secret key, 0xC7 for a subkey; this must match the packet tag, or the
		// AEAD tag will not verify.
		return 0xC0 | (subkey ? 7 : 5);
	}

	/** Marks the key as a subkey (and so the tag-C7 AEAD additional data). */
	void markSubkey() {
		subkey = true;
	}

	/** The AEAD key-encryption key: HKDF over the string-to-key output, no
	 *  salt, info = packet tag, version, cipher and AEAD octets, length = the
	 *  protection cipher's key size. */
	private byte[] aeadKek(byte[] s2kOut) throws PgpException {
		// Binds the derived key to packet tag, version, cipher and AEAD mode, so the same
		// passphrase on different settings yields different keys.
		return Aead.hkdf(s2kOut, null, new byte[] { (byte) tagOctet(), (byte) version, (byte) symAlgo,
				(byte) aeadAlgo }, Ciphers.keySize(symAlgo));
	}

	/** The AEAD additional data: the tag octet and the public portion. */
	private byte[] aeadAd() {
		// One octet longer than the public body: the tag octet first, then the public body
		// unchanged.
		byte[] ad = new byte[publicBody.length + 1];
		ad[0] = (byte) tagOctet();
		System.arraycopy(publicBody, 0, ad, 1, publicBody.length);
		return ad;
	}

	/** Builds a key from scratch: the packet body is assembled from the given
	 *  version, creation time, algorithm and public key material. */
	static PgpKey create(int version, long created, int algorithm, byte[] material) throws IOException {
		// Writes the same public layout the constructor reads; for v2/v3 this omits the validity
		// days, so the material must be in the form the constructor expects for the given version.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(version);
		Packets.u32(b, created);
		b.write(algorithm);
		//  v5 and v6 key material is length-prefixed; version 4 is not
		if (version >= 5) Packets.u32(b, material.length);
		b.write(material);
		// Parses the assembled body back, so that the fields and fingerprint come from the same
		// code path as a read key.
		return new PgpKey(b.toByteArray());
	}

	/** v4: SHA-1 over 0x99, the 2-octet body length and the public body;
	 *  v5/v6: SHA-256 over 0x9A/0x9B, the 4-octet body length and the public
	 *  body; v3: the MD5 of the public MPIs without their length headers. */
	private byte[] computeFingerprint() throws PgpException {
		if (version <= 3) {
			MessageDigest md = Fips.md5();
			// toByteArray may add a leading zero sign octet, for example 0x00 0xC3 ... for a
			// modulus whose top bit is set; it is skipped so that only the magnitude is hashed.
			for (int i = 0; i < 2; i++) { //  n, e, without the sign byte
				byte[] b = mpis[i].toByteArray();
				int off = (b.length > 1 && b[0] == 0) ? 1 : 0;
				md.update(b, off, b.length - off);
			}
			return md.digest();
		}
		MessageDigest md;
		if (version == 4) {
			md = Hashes.create(2); //  SHA-1
			md.update((byte) 0x99);
			// The length goes in as two octets, high first; for example a 269-byte body is hashed
			// as 0x99 0x01 0x0D followed by the body.
			md.update((byte) (publicBody.length >>> 8));
			md.update((byte) publicBody.length);
		}
		else {
			md = Hashes.create(8); //  SHA-256
			// v5 and v6 use different prefix octets, so the same body gives different fingerprints
			// under the two versions.
			md.update((byte) (version == 5 ? 0x9A : 0x9B));
			md.update((byte) (publicBody.length >>> 24));
			md.update((byte) (publicBody.length >>> 16));
			md.update((byte) (publicBody.length >>> 8));
			md.update((byte) publicBody.length);
		}
		md.update(publicBody);
		return md.digest();
	}

	public byte[] getFingerprint() {
		// A copy is returned, so callers cannot change the fingerprint that the key ID is read
		// from.
		return fingerprint.clone();
	}

	public String getFingerprintHex() {
		return Packets.hex(fingerprint);
	}

	/** The public body, verbatim. */
	public byte[] getPublicBody() {
		return publicBody.clone();
	}

	/** Version 3 only: the count of days the key is valid from its creation,
	 *  0 = it never expires. */
	public int getV3ValidDays() {
		return v3ValidDays;
	}

	/** The 64-bit key ID: the first 8 octets of a v5/v6 fingerprint, the last
	 *  8 octets of a v4 fingerprint, or for v3 keys the low 64 bits of the RSA
	 *  modulus n. */
	public long getKeyId() {
		if (version <= 3) { //  low 64 bits of the modulus
			// longValue keeps the low 64 bits of n even when n is much larger.
			return mpis[0].longValue();
		}
		// A v4 fingerprint has 20 octets, so the ID is octets 12 to 19; for v5/v6 it is octets 0
		// to 7.
		int off = version == 4 ? fingerprint.length - 8 : 0;
		long id = 0;
		for (int i = 0; i < 8; i++) id = (id << 8) | (fingerprint[off + i] & 0xFF);
		return id;
	}

	public boolean hasSecret() {
		return hasSecret;
	}

	/** A GnuPG stub: the secret-key packet's S2K is type 101, the secret
	 *  material is not here. */
	public boolean isSecretStub() {
		// Only meaningful when the secret part parsed; a failed parse has set s2k to null, so it
		// is not reported as a stub.
		return hasSecret && s2k != null && s2k.type == S2k.GNU_DUMMY;
	}

	/** A secret part is present AND really here (a GnuPG stub is not). */
	public boolean isSecretHere() {
		return hasSecret && !isSecretStub();
	}

	/** The secret part is here AND this runtime can use it. */
	public boolean isSecretUsable() {
		return isSecretHere() && unusable == null;
	}

	/** The secret part is protected: a passphrase is needed before the secret
	 *  material can be used. For an unreadable secret part, judged from its
	 *  first (S2K usage) octet. */
	public boolean isProtected() {
		// When the secret part did not parse, the stored fields were cleared, so the answer comes
		// from the raw first octet: nonzero means protected.
		if (unusable != null) return rawSecret.length > 0 && rawSecret[0] != 0;
		return hasSecret && s2kUsage != 0;
	}

	/** The named curve, for ECDH/ECDSA/EdDSA-legacy keys, else null. */
	public EcCurves.Curve getCurve() {
		return curve;
	}

	/** Whether this key can be used as an encryption key. */
	public boolean canEncrypt() {
		//  v3 keys and algorithms that do not fit the key version cannot
		if (version <= 3 || versionProblem() != null) return false;
		return algorithm == RSA || algorithm == RSA_E || algorithm == ELGAMAL || algorithm == ELGAMAL_ES
				|| algorithm == ECDH || algorithm == X25519 || algorithm == X448
				|| algorithm == MLKEM768_X25519 || algorithm == MLKEM1024_X448;
	}

	/** An algorithm number this implementation parses the public material of,
	 *  the post-quantum combinations included. */
	public boolean isKnownAlgorithm() {
		switch (algorithm) {
			case RSA, RSA_E, RSA_S, ELGAMAL, DSA, ECDH, ECDSA, ELGAMAL_ES, EDDSA_LEGACY,
					X25519, X448, ED25519, ED448 -> { return true; }
			default -> { return isPostQuantum(algorithm); }
		}
	}

	/** Whether this key can be used to create signatures. */
	public boolean canSign() {
		// Also covers ML-KEM+X25519 on v4 for encryption; here it keeps post-quantum signature
		// algorithms off keys that are not v6.
		if (versionProblem() != null) return false; //  PQC signature keys are v6-only
		return algorithm == RSA || algorithm == RSA_S || algorithm == DSA || algorithm == ECDSA
				|| algorithm == EDDSA_LEGACY || algorithm == ED25519 || algorithm == ED448
				|| isPostQuantum(algorithm) && algorithm != MLKEM768_X25519 && algorithm != MLKEM1024_X448;
	}

	/** The strength in bits: the first MPI's bit length for RSA/ElGamal/DSA,
	 *  255/448 for the X/Ed curves, a fixed level for the post-quantum
	 *  combinations, and the curve size for the other ECC keys (0 without a
	 *  curve). */
	public int getBitStrength() {
		switch (algorithm) {
			// The bit length of the first MPI is the modulus n for RSA and the prime p for ElGamal
			// and DSA, for example 2048 for RSA-2048.
			case RSA, RSA_E, RSA_S, ELGAMAL, DSA, ELGAMAL_ES: return mpis[0].bitLength();
			case X25519, ED25519: return 255;
			case X448, ED448: return 448;
			case MLKEM768_X25519, MLDSA65_ED25519: return 192;
			case MLKEM1024_X448, MLDSA87_ED448, SLHDSA_SHAKE_256S: return 256;
			case SLHDSA_SHAKE_128S, SLHDSA_SHAKE_128F: return 128;
			// Reached by ECDH, ECDSA, legacy EdDSA and unknown algorithms; the last have no curve
			// and report 0.
			default: return curve == null ? 0 : curve.bits();
		}
	}

	public static String algorithmName(int algo) {
		return switch (algo) {
			case RSA, RSA_E, RSA_S -> "RSA";
			case ELGAMAL, ELGAMAL_ES -> "ElGamal";
			case DSA -> "DSA";
			case ECDH -> "ECDH";
			case ECDSA -> "ECDSA";
			// Legacy EdDSA and Ed25519 share the name, so it does not tell those two number spaces
			// apart.
			case EDDSA_LEGACY, ED25519 -> "EdDSA";
			case X25519 -> "X25519";
			case X448 -> "X448";
			case ED448 -> "Ed448";
			case MLKEM768_X25519 -> "ML-KEM-768+X25519";
			case MLKEM1024_X448 -> "ML-KEM-1024+X448";
			case MLDSA65_ED25519 -> "ML-DSA-65+Ed25519";
			case MLDSA87_ED448 -> "ML-DSA-87+Ed448";
			case SLHDSA_SHAKE_128S -> "SLH-DSA-SHAKE-128s";
			case SLHDSA_SHAKE_128F -> "SLH-DSA-SHAKE-128f";
			case SLHDSA_SHAKE_256S -> "SLH-DSA-SHAKE-256s";
			default -> "algorithm " + algo;
		};
	}

	/** The decrypted (usable) secret-key material. */
	public Secret unlock(char[] password) throws PgpException {
		return unlock(password, false);
	}

	/** Unlocks the secret part trying the passphrase as UTF-8 first, then
	 *  (only when the checksum fails under UTF-8) as the low bytes of each
	 *  char; the terminal exception names the last reason. */
	public Secret unlock(char[] password, boolean latin1Retry) throws PgpException {
		// A null password is treated as an empty one, so unprotected keys unlock with null.
		char[] pw = password == null ? new char[0] : password;
		byte[] utf8 = new String(pw).getBytes(StandardCharsets.UTF_8);
		try {
			return unlock(utf8);
		}
		catch (PgpException e) {
			if (!latin1Retry) throw e;
			// The fallback keeps only the low 8 bits of each char, which matches UTF-8 only for
			// ASCII text.
			byte[] low = S2k.lowBytes(pw);
			//  the retry applies only when the first attempt failed its
			//  checksum (a wrong passphrase or char encoding, not a corrupt key)
			if (e.reason != 2 || e.getMessage() == null || !e.getMessage().startsWith("checksum mismatch") || java.util.Arrays.equals(low, utf8)) throw e;
			return unlock(low);
		}
	}

	/**
	 * Checks are ordered: missing secret part, then an unusable one, then a stub, so the error
	 * reported is the most basic one that applies.
	 */
	private Secret unlock(byte[] password) throws PgpException {
		if (!hasSecret) {
			throw new PgpException("no secret key");
		}
		if (unusable != null) {
			throw new PgpException("the secret key cannot be used here: " + unusable);
		}
		if (isSecretStub()) {
			//  a GnuPG stub (s2k type 101) does not hold the secret material
			throw new PgpException("this secret key is not here (GnuPG stub, e.g. on a smartcard)");
		}
		//  AEAD protection: the IV carries the AEAD nonce, the tag is appended,
		//  and there is no checksum
		if (s2kUsage == 253) return unlockAead(password);
		// Decryption works in place, so a copy keeps secretData intact for a later attempt with
		// another passphrase.
		byte[] plain = secretData.clone();
		if (s2kUsage != 0) { //  decrypt the secret part
			if (!Ciphers.available(symAlgo)) throw new PgpException("the secret key is protected with " + Ciphers.name(symAlgo) + ", which is not available");
			byte[] key;
			if (s2k != null) key = s2k.key(password, Ciphers.keySize(symAlgo));
			else try {
				key = S2k.read(new ByteArrayInputStream(new byte[] { 0, 1 })).key(password, Ciphers.keySize(symAlgo)); //  legacy
			}
			catch (IOException e) {
				throw new PgpException("legacy key protection", e);
			}
			// v3 keys encrypt each MPI on its own and are handled by unlockV3, which does its own
			// checksum.
			if (version <= 3) return unlockV3(Ciphers.create(symAlgo, key));
			Ciphers.cfbDecrypt(Ciphers.create(symAlgo, key), iv, plain);
		}
		// Usage 254 ends in a 20-octet SHA-1, v6 under usage 0 has no checksum, and every other
		// case ends in a 2-octet sum.
		int checkLen = s2kUsage == 254 ? 20 : (version == 6 ? 0 : 2);
		if (plain.length < checkLen) throw new PgpException(2, "wrong password (secret key data too short)");
		byte[] material = java.util.Arrays.copyOf(plain, plain.length - checkLen);
		if (s2kUsage == 254) {
			//  a SHA-1 hash of the secret material
			MessageDigest sha = Hashes.create(2);
			// Compares in constant time the SHA-1 of the material with the last 20 plaintext
			// octets.
			if (!MessageDigest.isEqual(sha.digest(material), Arrays.copyOfRange(plain, material.length, plain.length))) {
				throw new PgpException(2, "checksum mismatch in checksum of 20 bytes");
			}
		}
		else if (checkLen == 2) {
			int sum = 0;
			// The sum of all material octets is taken modulo 65536; for example octets 0xFF, 0x02
			// sum to 0x0101, which must equal the stored octets 0x01 0x01.
			for (byte b : material) sum += b & 0xFF;
			int stored = ((plain[material.length] & 0xFF) << 8) | (plain[material.length + 1] & 0xFF);
			if ((sum & 0xFFFF) != stored) {
				//  unprotected (usage 0): no passphrase could have been "wrong"
				throw new PgpException(s2kUsage == 0 ? 0 : 2,
						s2kUsage == 0 ? "corrupt secret key (checksum)" : "checksum mismatch in checksum of 2 bytes");
			}
		}
		try {
			return parseSecretMaterial(material);
		}
		catch (IOException e) {
			//  a decrypted part failing to parse is a wrong password; an
			//  unprotected one is a damaged key
			throw new PgpException(s2kUsage == 0 ? 0 : 2,
					s2kUsage == 0 ? "corrupt secret key (material does not parse)"
							: "wrong password (secret key material does not parse)", e);
		}
	}

	/** AEAD-protected secrets (S2K usage 253): the tag authenticates the
	 *  material, so a mismatch means a wrong password. */
	private Secret unlockAead(byte[] password) throws PgpException {
		if (!Ciphers.available(symAlgo)) throw new PgpException("the secret key is protected with " + Ciphers.name(symAlgo) + ", which is not available");
		byte[] material;
		try {
			// Derives the S2K key at the cipher's key size, turns it into the key-encryption key
			// through HKDF, then opens the ciphertext with the tag and public body as additional
			// data.
			material = Aead.open(Aead.mode(aeadAlgo, symAlgo, aeadKek(s2k.key(password, Ciphers.keySize(symAlgo)))), iv,
					aeadAd(), secretData);
		}
		catch (Aead.BadTag e) {
			throw new PgpException(2, "wrong password (the secret key's AEAD tag does not match)");
		}
		try {
			return parseSecretMaterial(material);
		}
		catch (IOException e) {
			throw new PgpException("corrupt secret key (material does not parse)", e);
		}
	}

	/** Version 3 secrets: four MPIs with plain length headers, the bytes of
	 *  each CFB-encrypted on their own with the IV taken from the preceding
	 *  ciphertext, followed by a plain 2-byte checksum. */
	private Secret unlockV3(Ciphers.BlockCipher c) throws PgpException {
		// enc starts with the first MPI's two-octet bit count; the stored IV starts the first
		// MPI's decryption.
		byte[] enc = secretData;
		byte[] data = new byte[enc.length];
		byte[] v = iv.clone();
		int pos = 0;
		for (int i = 0; i != 4; i++) {
			if (pos + 2 > enc.length) throw new PgpException(2, "out of range encLen found in encData");
			// Converts the bit count to octets, for example 2048 bits gives (2048+7)/8 = 256
			// octets.
			int encLen = (((enc[pos] & 0xFF) << 8 | (enc[pos + 1] & 0xFF)) + 7) / 8; //  size
			data[pos] = enc[pos]; //  leave the size unencrypted
			data[pos + 1] = enc[pos + 1];
			if (encLen > enc.length - (pos + 2)) throw new PgpException(2, "out of range encLen found in encData");
			byte[] tmp = Arrays.copyOfRange(enc, pos + 2, pos + 2 + encLen);
			Ciphers.cfbDecrypt(c, v, tmp);
			System.arraycopy(tmp, 0, data, pos + 2, tmp.length);
			pos += 2 + encLen;
			if (i != 3) {
				if (pos < v.length) throw new PgpException(2, "out of range encLen found in encData");
				// The next MPI's IV is the last block of ciphertext before it, which includes the
				// encrypted bytes just processed.
				v = Arrays.copyOfRange(enc, pos - v.length, pos);
			}
		}
		if (pos + 2 > enc.length) throw new PgpException(2, "out of range encLen found in encData");
		int cs = ((enc[pos] & 0xFF) << 8) | (enc[pos + 1] & 0xFF);
		int calc = 0;
		// The sum runs over the plain length headers and the decrypted MPI bytes, up to the end of
		// the fourth MPI.
		for (int j = 0; j < pos; j++) calc += data[j] & 0xFF;
		calc &= 0xFFFF;
		if (calc != cs) throw new PgpException(2,
				"checksum mismatch: passphrase wrong, expected " + Integer.toHexString(cs) + " found " + Integer.toHexString(calc));
		try {
			return parseSecretMaterial(java.util.Arrays.copyOf(data, pos));
		}
		catch (IOException e) {
			throw new PgpException(2, "wrong password (secret key material does not parse)", e);
		}
	}

	/** The unprotected secret material: MPIs (RSA/ElGamal/DSA/ECDH/ECDSA/
	 *  legacy EdDSA), or the X25519/X448/Ed25519/Ed448/post-quantum secret
	 *  bytes. */
	private Secret parseSecretMaterial(byte[] m) throws IOException {
		InputStream in = new ByteArrayInputStream(m);
		return switch (algorithm) {
			case RSA, RSA_E, RSA_S -> new Secret(new BigInteger[] { Packets.mpi(in), Packets.mpi(in),
					Packets.mpi(in), Packets.mpi(in) }, null); //  d, p, q, u
			// These algorithms store a single secret MPI, which every one of them names x.
			case ELGAMAL, DSA, ECDH, ECDSA, EDDSA_LEGACY, ELGAMAL_ES -> new Secret(new BigInteger[] { Packets.mpi(in) }, null); //  x
			case X25519 -> new Secret(null, Packets.read(in, 32));
			case X448 -> new Secret(null, Packets.read(in, 56));
			case ED25519 -> new Secret(null, Packets.read(in, 32)); //  seed
			case ED448 -> new Secret(null, Packets.read(in, 57));
			default -> {
				if (isPostQuantum(algorithm)) {
					// Reads only the fixed size; any trailing bytes in the material are ignored.
					yield new Secret(null, Packets.read(in, pqSecretSize(algorithm)));
				}
				throw new PgpException("unsupported key algorithm " + algorithm);
			}
		};
	}

	/** The secret material encoded unprotected (the form behind the checksums
	 *  and the protections): the MPIs, in the order {@link #parseSecretMaterial}
	 *  reads them, or the native secret bytes. */
	static byte[] encodeSecretMaterial(PgpKey k, Secret s) throws IOException {
		// Writes s.mpis in their array order, so a Secret from parseSecretMaterial comes back out
		// in the order it was read.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (s.mpis != null) {
			for (BigInteger v : s.mpis) Packets.mpi(b, v);
		}
		else {
			b.write(s.nativeKey);
		}
		return b.toByteArray();
	}

	/** Stores a secret part: encrypts it under the passphrase (a fresh
	 *  iterated S2K) or, without one, keeps it unprotected (S2K usage 0).
	 *  v6 keys use the AEAD protection (S2K usage 253: AES-256, OCB), everything
	 *  else the CFB form with a SHA-1 checksum (S2K usage 254). */
	void setSecret(Secret s, char[] password, SecureRandom rnd) throws IOException {
		// v3 keys use per-MPI encryption, which this method does not produce, so they are refused.
		if (version <= 3) throw new PgpException("the secret part of a v3 (PGP 2.x) key cannot be changed here");
		byte[] material = encodeSecretMaterial(this, s);
		hasSecret = true;
		// Clearing rawSecret makes getSecretBody write the new fields instead of the old bytes,
		// and clearing unusable lets the new secret be used.
		rawSecret = null;
		unusable = null;
		if (version == 6) {
			if (password == null) {
				s2kUsage = 0;
				s2k = null;
				iv = null;
				secretData = material;
				return;
			}
			s2kUsage = 253;
			symAlgo = 9; //  AES-256
			aeadAlgo = Aead.OCB;
			s2k = S2k.iterated(rnd);
			iv = new byte[Aead.nonceSize(aeadAlgo)];
			rnd.nextBytes(iv);
			// 32 octets is the AES-256 key size chosen above; the AEAD output is the ciphertext
			// with its tag, as unlockAead expects.
			secretData = Aead.mode(aeadAlgo, symAlgo, aeadKek(s2k.key(password, 32))).encrypt(iv, aeadAd(), material);
			return;
		}
		if (password == null) {
			s2kUsage = 0;
			s2k = null;
			iv = null;
			int sum = 0;
			// The sum is truncated to two octets by the byte casts, high octet first, which is
			// what unlock's checkLen == 2 branch checks.
			for (byte b : material) sum += b & 0xFF;
			secretData = java.util.Arrays.copyOf(material, material.length + 2);
			secretData[material.length] = (byte) (sum >>> 8);
			secretData[material.length + 1] = (byte) sum;
			return;
		}
		s2kUsage = 254; //  SHA-1 checksum + CFB
		symAlgo = 9; //  AES-256
		s2k = S2k.iterated(rnd);
		// 16 octets is the AES block size, matching what readSecretPart expects for symAlgo 9.
		iv = new byte[16];
		rnd.nextBytes(iv);
		// The SHA-1 of the plain material goes after it and is encrypted together with it, which
		// is the check unlock runs under usage 254.
		byte[] sha = Hashes.create(2).digest(material); //  SHA-1
		byte[] plain = java.util.Arrays.copyOf(material, material.length + 20);
		System.arraycopy(sha, 0, plain, material.length, 20);
		Ciphers.cfbEncrypt(Ciphers.create(symAlgo, s2k.key(password, 32)), iv, plain);
		secretData = plain;
	}

	/** The full secret-key packet body (public part + secret part): written
	 *  back byte-exactly for an unchanged key, serialized from the current
	 *  protection fields for one changed by {@link #setSecret}. */
	public byte[] getSecretBody() throws IOException {
		if (!hasSecret) throw new PgpException("no secret key");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(publicBody);
		// Only keys read by parseSecret and never changed by setSecret have rawSecret set.
		if (rawSecret != null) { //  an unchanged key round-trips byte-exact
			b.write(rawSecret);
			return b.toByteArray();
		}
		b.write(s2kUsage);
		if (version == 6 && s2kUsage != 0) {
			//  version 6: the protection parameters are a length-prefixed
			//  block ending with the IV
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(symAlgo);
			if (s2kUsage == 253) f.write(aeadAlgo);
			byte[] spec = s2k.encoded();
			f.write(spec.length);
			f.write(spec);
			f.write(iv);
			// The frame length is written as one octet, so the frame must stay under 256 bytes to
			// read back correctly.
			b.write(f.size());
			f.writeTo(b);
		}
		else {
			if (s2kUsage == 254 || s2kUsage == 255) {
				b.write(symAlgo);
				s2k.write(b);
			}
			else if (s2kUsage == 253) {
				b.write(symAlgo);
				b.write(aeadAlgo);
				s2k.write(b);
			}
			// iv is null for unprotected keys, so usage 0 writes nothing between the usage octet
			// and the data.
			if (iv != null) b.write(iv);
		}
		b.write(secretData);
		return b.toByteArray();
	}

	/** This key with any secret part stripped (still parseable as a public
	 *  key). */
	public PgpKey publicOnly() throws IOException {
		// Parses the public body again, which gives a new key with no secret fields and the same
		// fingerprint.
		return new PgpKey(publicBody);
	}

	@Override
	public String toString() {
		// For example an RSA-2048 key prints as "RSA/2048 " followed by its key ID as 16
		// upper-case hex digits.
		return algorithmName(algorithm) + "/" + getBitStrength() + " " + String.format("%016X", getKeyId());
	}
}
