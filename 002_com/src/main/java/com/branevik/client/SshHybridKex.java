/*
 * Runs both halves of a hybrid SSH key exchange that pairs an ML-KEM encapsulation with an
 * ephemeral X25519 or NIST-curve ECDH, using only JCE providers. The constructor fixes every wire
 * length and algorithm name from the method name. A client instance must call clientInit before
 * clientFinish, because clientInit stores the ephemeral key pairs that clientFinish consumes; a
 * server instance needs only serverReply. Both sides pass the ML-KEM secret and the padded ECDH
 * secret through secret(), and exchangeHash binds the transcript with the same digest. Two static
 * maps, shared across threads, cache availability per name and the SPKI prefix per ML-KEM variant.
 */
package com.branevik.client;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Post-quantum hybrid key exchange for SSH:
 * <ul>
 * <li>mlkem768x25519-sha256 and mlkem768nistp256-sha256 with ML-KEM-768
 * <li>mlkem1024nistp384-sha384 with ML-KEM-1024</li>
 * </ul>
 * Same shape as Curve25519: the client sends C_INIT (kem_pk || ecdh_pk),
 * the server answers with S_REPLY (ct || ecdh_pk), and the secret is the
 * hash over K_PQ || K_CL.  Both sides of the transcript are raw strings.
 *
 * It only needs ML-KEM and ECDH from the JCE: ML-KEM comes through javax.crypto.KEM.
 *
 * Usage example:
 *   SshHybridKex.available(name)    checks the JCE with one concrete handshake
 *   of(name, rnd).clientInit()/clientFinish(),  serverReply(c_init)
 *   exchangeHash(...)               H over the raw strings
 */
public final class SshHybridKex
{
	public static final String MLKEM768_X25519 = "mlkem768x25519-sha256";
	public static final String MLKEM768_NISTP256 = "mlkem768nistp256-sha256";
	public static final String MLKEM1024_NISTP384 = "mlkem1024nistp384-sha384";
	/**
	 * NAMES is the only list of(), available() and the constructor's callers rely on, so a name
	 * missing here never gets an instance; FIPS_NAMES is the subset without X25519.
	 */
	public static final String[] NAMES = new String[] { MLKEM768_X25519, MLKEM768_NISTP256, MLKEM1024_NISTP384 };
	public static final String[] FIPS_NAMES = new String[] { MLKEM768_NISTP256, MLKEM1024_NISTP384 };

	/** The X25519 SubjectPublicKeyInfo prefix (RFC 8410), to wrap the wire's raw 32 bytes into a X509EncodedKeySpec. */
	static final byte[] X25519_SPKI = new byte[] { 0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x6E, 0x03, 0x21, 0x00 };

	/** ML-KEM's q (FIPS 203 7.2): every 12-bit coefficient of an encapsulation key must be below this. */
	static final int Q = 3329;

	public final String name;
	final String kem, curve, jdk_hash, ssh_hash;
	final int ek_len, ct_len;   // C_INIT kem_pk and S_REPLY ct
	final int cl_len, k_cl_len; // X25519 uses 32; NIST curves are uncompressed points, and their secrets are padded to the field size
	final int rank;             // ML-KEM dimension k (3 for ML-KEM-768, 4 for ML-KEM-1024)
	/**
	 * One generator feeds ML-KEM key generation, encapsulation and both ECDH key generations of
	 * this instance.
	 */
	final SecureRandom rnd;

	/**
	 * clientInit sets both key pairs and serverReply sets only ecdh_pair, so reusing an instance
	 * for a second exchange overwrites the first exchange's keys.
	 */
	KeyPair kem_pair, ecdh_pair; // the ephemeral keys of one exchange

	SshHybridKex(String name, SecureRandom rnd)
	{
		this.name = name;
		this.rnd = rnd != null ? rnd : new SecureRandom();
		// Any name other than MLKEM1024_NISTP384 takes the ML-KEM-768 branch, and any such name
		// other than MLKEM768_NISTP256 gets X25519; only of() rejects unknown names. Example:
		// mlkem768nistp256-sha256 expects a 1184 + 65 = 1249-byte C_INIT and a 1088 + 65 =
		// 1153-byte S_REPLY.
		if (name.equals(MLKEM1024_NISTP384)) {kem = "ML-KEM-1024"; rank = 4; ek_len = 1568; ct_len = 1568; curve = "secp384r1"; cl_len = 97; k_cl_len = 48; jdk_hash = "SHA-384"; ssh_hash = "SHA-384";}
		else {kem = "ML-KEM-768"; rank = 3; ek_len = 1184; ct_len = 1088; curve = name.equals(MLKEM768_NISTP256) ? "secp256r1" : "X25519"; cl_len = name.equals(MLKEM768_NISTP256) ? 65 : 32; k_cl_len = 32; jdk_hash = "SHA-256"; ssh_hash = "SHA-256";}
	}

	/** @return a fresh instance for `name`, ready for the first call it is meant for, or null */
	public static SshHybridKex of(String name, SecureRandom rnd)
	{
		// A null or unknown name matches nothing and returns null, because equals(null) is false.
		for (int x = 0; x < NAMES.length; x++)
		{
			if (NAMES[x].equals(name)) return new SshHybridKex(name, rnd);
		}
		return null;
	}

	/** @return true if this JCE can run the key exchange `name`; one concrete handshake, so a stub can't fool it. Cached. */
	public static boolean available(String name)
	{
		Boolean b = availability.get(name);
		// A cached result skips the handshake, so only the first call per name pays for key
		// generation on both sides.
		if (b != null) return b.booleanValue();
		boolean ok;
		try
		{
			// Two independent instances play client and server, so the check runs the real message
			// path end to end.
			SshHybridKex c = SshHybridKex.of(name, null), s = SshHybridKex.of(name, null);
			// An unknown name returns before the cache is written, so it is tested again on every
			// call.
			if (c == null) return false;
			byte[][] r = s.serverReply(c.clientInit());
			// Both sides must derive the same secret -- a stub almost never does.
			ok = Arrays.equals(r[1], c.clientFinish(r[0]));
		}
		catch (Throwable e)
		{
			// Throwable also covers errors such as a missing javax.crypto.KEM class, so an older
			// runtime records false instead of failing.
			ok = false;
		}
		// Two threads testing the same name at once can both run the handshake; each then stores
		// its own result.
		availability.put(name, ok);
		return ok;
	}

	static final ConcurrentHashMap<String, Boolean> availability = new ConcurrentHashMap<String, Boolean>();

	/** @return the available ones, in the caller's order */
	public static String[] availableNames(String[] names)
	{
		List<String> l = new ArrayList<String>();
		// The caller's order is kept and unavailable names are dropped; duplicates pass through as
		// given.
		for (int x = 0; x < names.length; x++) if (SshHybridKex.available(names[x])) l.add(names[x]);
		return l.toArray(new String[0]);
	}

	//----------------------------------------------------------------------
	// C_INIT
	//----------------------------------------------------------------------

	/** Client -> server: kem_pk || ecdh_pk. */
	public byte[] clientInit() throws GeneralSecurityException
	{
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance(kem);
		g.initialize(new java.security.spec.NamedParameterSpec(kem), rnd);
		kem_pair = g.generateKeyPair();
		ecdh_pair = ecdhKeyPair();
		// getEncoded yields an X.509 SubjectPublicKeyInfo whose last ek_len bytes are the raw
		// encapsulation key, so tail() cuts exactly the wire form; the ECDH key (32, 65 or 97
		// bytes) follows it.
		return concat(tail(kem_pair.getPublic().getEncoded(), ek_len), ecdhPublic(ecdh_pair.getPublic()));
	}

	/** Client, on S_REPLY: -> the shared secret. */
	public byte[] clientFinish(byte[] s_reply) throws GeneralSecurityException
	{
		if (kem_pair == null) throw new GeneralSecurityException("no C_INIT was made");  // fail instead of an NPE
		// For ML-KEM-768 with X25519 the reply must be exactly 1088 + 32 = 1120 bytes; anything
		// else fails before splitting.
		if (s_reply == null || s_reply.length != ct_len + cl_len) throw new GeneralSecurityException(name + ": S_REPLY is " + (s_reply == null ? 0 : s_reply.length) + " bytes, not " + (ct_len + cl_len));
		byte[] ct = Arrays.copyOfRange(s_reply, 0, ct_len), s_pk1 = Arrays.copyOfRange(s_reply, ct_len, s_reply.length);
		// Decapsulation uses the private key kept by clientInit; the derived key's encoding is the
		// K_PQ whose 32-byte length secret() enforces.
		byte[] k_pq = javax.crypto.KEM.getInstance("ML-KEM").newDecapsulator(kem_pair.getPrivate()).decapsulate(ct).getEncoded();
		byte[] k_cl = ecdh(ecdh_pair, s_pk1);
		return secret(k_pq, k_cl);
	}

	//----------------------------------------------------------------------
	// S_REPLY
	//----------------------------------------------------------------------

	/** @return { S_REPLY, the shared secret } */
	public byte[][] serverReply(byte[] c_init) throws GeneralSecurityException
	{
		// Same rule as S_REPLY: for ML-KEM-768 with X25519, C_INIT must be 1184 + 32 = 1216 bytes.
		if (c_init == null || c_init.length != ek_len + cl_len) throw new GeneralSecurityException(name + ": C_INIT is " + (c_init == null ? 0 : c_init.length) + " bytes, not " + (ek_len + cl_len));
		byte[] ek = Arrays.copyOfRange(c_init, 0, ek_len), c_pk1 = Arrays.copyOfRange(c_init, ek_len, c_init.length);
		// Runs before the key is parsed, so a key with an out-of-range coefficient is rejected
		// whatever the provider accepts.
		checkModulus(ek, rank);  // the JDK may not check it

		// The cached prefix plus the raw key rebuild an X.509 encoding, the only public-key form
		// the KeyFactory is given.
		java.security.PublicKey client_kem = java.security.KeyFactory.getInstance("ML-KEM").generatePublic(new java.security.spec.X509EncodedKeySpec(concat(spkiPrefix(), ek)));
		javax.crypto.KEM.Encapsulated enc = javax.crypto.KEM.getInstance("ML-KEM").newEncapsulator(client_kem, rnd).encapsulate();
		byte[] k_pq = enc.key().getEncoded();

		// The server's ECDH key is generated per reply and overwrites ecdh_pair.
		ecdh_pair = ecdhKeyPair();
		byte[] k_cl = ecdh(ecdh_pair, c_pk1);
		// Index 0 goes to the client as S_REPLY and index 1 stays with the server; available()
		// compares index 1 with the client's result.
		return new byte[][] { concat(enc.encapsulation(), ecdhPublic(ecdh_pair.getPublic())), secret(k_pq, k_cl) };
	}

	/** ML-KEM.Encaps checks the modulus, and the JDK may not. FIPS 203 7.2: every decoded coefficient must be below q */
	static void checkModulus(byte[] ek, int k) throws GeneralSecurityException
	{
		// An encapsulation key is k polynomials of 256 12-bit coefficients: 384 bytes each.
		for (int x = 0, n = 384 * k; x < n; x += 3)
		{
			// Every 3 bytes pack two 12-bit values low byte first. Bytes FF 0F 00 give d1 = 0xFFF
			// = 4095, which is at least Q and rejected; bytes 01 10 00 give d1 = 1 and d2 = 1. For
			// k = 3 the loop covers 1152 of the 1184 bytes, so the last 32 bytes are never read.
			int b0 = ek[x] & 0xff, b1 = ek[x + 1] & 0xff, b2 = ek[x + 2] & 0xff;
			int d1 = b0 | (b1 & 0x0f) << 8;
			int d2 = (b1 >> 4) | b2 << 4;
			if (d1 >= Q || d2 >= Q) throw new GeneralSecurityException("the ML-KEM encapsulation key fails the modulus check (FIPS 203 7.2)");
		}
	}

	//----------------------------------------------------------------------
	// secret + exchange hash
	//----------------------------------------------------------------------

	byte[] secret(byte[] k_pq, byte[] k_cl) throws GeneralSecurityException
	{
		// K = H( K_PQ || K_CL ), the two shared secrets concatenated as raw byte strings
		if (k_pq == null || k_pq.length != 32) throw new GeneralSecurityException("the ML-KEM shared secret is not 32 bytes");
		// K_CL must have the field's width.
		if (k_cl.length != k_cl_len) throw new GeneralSecurityException("the ECDH shared secret is " + k_cl.length + " bytes, not " + k_cl_len);
		// K_PQ goes in before K_CL; the other order gives a different K, so both peers must keep
		// it.
		java.security.MessageDigest d = java.security.MessageDigest.getInstance(jdk_hash);
		d.update(k_pq);
		d.update(k_cl);
		return d.digest();
	}

	/**
	 * The exchange hash H over V_C, V_S, I_C, I_S, K_S, C_INIT, S_REPLY and K,
	 * each as an SSH string, with the suite's hash.
	 */
	public byte[] exchangeHash(String v_c, String v_s, byte[] i_c, byte[] i_s, byte[] k_s, byte[] c_init, byte[] s_reply, byte[] k) throws GeneralSecurityException
	{
		// Both peers must hash the eight strings in this same order; any difference changes H, and
		// the host-key signature over H no longer matches.
		java.security.MessageDigest d = java.security.MessageDigest.getInstance(jdk_hash);
		string(d, v_c.getBytes(StandardCharsets.UTF_8));
		string(d, v_s.getBytes(StandardCharsets.UTF_8));
		string(d, i_c);
		string(d, i_s);
		string(d, k_s);
		string(d, c_init);
		string(d, s_reply);
		string(d, k);
		return d.digest();
	}

	/** ONE string : a 4-byte big-endian length, and the bytes, as the other algorithms' hashes do */
	static void string(java.security.MessageDigest d, byte[] b)
	{
		// A null array counts as an empty string: four zero length bytes and no data.
		int n = b == null ? 0 : b.length;
		// Big-endian length: n = 1120 (0x460) writes 00 00 04 60.
		d.update(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
		if (n > 0) d.update(b);
	}

	//----------------------------------------------------------------------
	// the ECDH half
	//----------------------------------------------------------------------

	/** The ephemeral half : X25519, or a NIST curve. */
	KeyPair ecdhKeyPair() throws GeneralSecurityException
	{
		if (curve.equals("X25519"))
		{
			java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("X25519");
			g.initialize(new java.security.spec.NamedParameterSpec("X25519"), rnd);
			return g.generateKeyPair();
		}
		// Any curve other than X25519 goes through the generic EC generator under the suite's
		// named curve.
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
		g.initialize(new java.security.spec.ECGenParameterSpec(curve), rnd);
		return g.generateKeyPair();
	}

	/** -> the bytes on the wire : raw for X25519, the uncompressed point for a NIST curve. */
	byte[] ecdhPublic(java.security.PublicKey k) throws GeneralSecurityException
	{
		// The X25519 public key encodes as an SPKI whose last 32 bytes are the raw key.
		if (curve.equals("X25519")) return tail(k.getEncoded(), 32);
		// 0x04 || X || Y, each fixed width.
		java.security.interfaces.ECPublicKey ec = (java.security.interfaces.ECPublicKey) k;
		// Each coordinate's width follows from the point length: 65 gives 32 bytes, 97 gives 48.
		int size = (cl_len - 1) / 2;
		return concat(new byte[] {4}, concat(fixed(ec.getW().getAffineX(), size), fixed(ec.getW().getAffineY(), size)));
	}

	/** The peer's wire public key with our own private key => K_CL, left-padded to the field size. */
	byte[] ecdh(KeyPair own, byte[] peer) throws GeneralSecurityException
	{
		if (peer.length != cl_len) throw new GeneralSecurityException("the ECDH public key is " + peer.length + " bytes, not " + cl_len);
		java.security.PublicKey p;
		javax.crypto.KeyAgreement ka;
		if (curve.equals("X25519"))
		{
			// The fixed X25519 prefix plus the peer's 32 raw bytes form the encoding this
			// KeyFactory accepts.
			p = java.security.KeyFactory.getInstance("X25519").generatePublic(new java.security.spec.X509EncodedKeySpec(concat(X25519_SPKI, peer)));
			ka = javax.crypto.KeyAgreement.getInstance("X25519");
		}
		else
		{
			// Only uncompressed points (leading byte 4) are accepted; compressed or other forms
			// fail here.
			if (peer[0] != 4) throw new GeneralSecurityException("the ECDH public key is not an uncompressed point");
			int size = (cl_len - 1) / 2;
			// The peer's point takes the domain parameters of our own key, so it is always read on
			// the suite's curve.
			java.security.spec.ECParameterSpec params = ((java.security.interfaces.ECPublicKey) own.getPublic()).getParams();
			// X is bytes 1 to size and Y the rest, both read as unsigned big-endian values.
			java.security.spec.ECPoint w = new java.security.spec.ECPoint(new BigInteger(1, Arrays.copyOfRange(peer, 1, 1 + size)), new BigInteger(1, Arrays.copyOfRange(peer, 1 + size, peer.length)));
			p = java.security.KeyFactory.getInstance("EC").generatePublic(new java.security.spec.ECPublicKeySpec(w, params));
			ka = javax.crypto.KeyAgreement.getInstance("ECDH");
		}
		ka.init(own.getPrivate());
		ka.doPhase(p, true);
		byte[] s = ka.generateSecret();
		// A shorter result is zero-padded at the front, so a 31-byte secret becomes 32 bytes and
		// passes secret()'s width check; a longer one is not trimmed and fails there.
		if (s.length < k_cl_len) s = concat(new byte[k_cl_len - s.length], s);  // left-pad to the field
		boolean zero = true;
		// The scan reads every byte without an early exit.
		for (int x = 0; x < s.length; x++) if (s[x] != 0) zero = false;
		if (zero) throw new GeneralSecurityException("the ECDH shared secret is all zero");
		return s;
	}

	//----------------------------------------------------------------------
	// ML-KEM keys from raw bytes : the JDK speaks X.509/PKCS#8 only, so the wire's raw key
	// gets the SubjectPublicKeyInfo prefix, taken once from a real key of the suite's variant
	//----------------------------------------------------------------------

	static final ConcurrentHashMap<String, byte[]> spki_prefixes = new ConcurrentHashMap<String, byte[]>();

	/** @return the SPKI bytes that precede the raw encapsulation key, for this variant */
	byte[] spkiPrefix() throws GeneralSecurityException
	{
		byte[] p = spki_prefixes.get(kem);
		if (p != null) return p;
		// The first call per variant generates a throwaway key pair and keeps everything before
		// its last ek_len bytes; later calls reuse the cached bytes, and concurrent first calls
		// may each generate one.
		byte[] enc = java.security.KeyPairGenerator.getInstance(kem).generateKeyPair().getPublic().getEncoded();
		p = Arrays.copyOfRange(enc, 0, enc.length - ek_len);
		spki_prefixes.put(kem, p);
		return p;
	}

	/** a big-endian value as exactly `size` bytes */
	static byte[] fixed(java.math.BigInteger v, int size)
	{
		byte[] b = v.toByteArray();
		if (b.length == size) return b;
		// toByteArray is signed, so a 32-byte coordinate with its top bit set comes back as 33
		// bytes with a leading zero and is cut back; shorter values are zero-padded in front.
		if (b.length > size) return Arrays.copyOfRange(b, b.length - size, b.length);  // drop the sign zero
		return concat(new byte[size - b.length], b);
	}

	/**
	 * The last n bytes of b; throws if b has fewer than n.
	 */
	static byte[] tail(byte[] b, int n) {return Arrays.copyOfRange(b, b.length - n, b.length);}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
