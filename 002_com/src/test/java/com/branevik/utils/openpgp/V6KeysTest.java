/*
 * Tests version 6 OpenPGP key rings end to end. Each generated ring has its secret parts checked
 * for OCB protection, is exported as armored text, read back and unlocked, and can then encrypt,
 * sign, decrypt and verify a message in each AEAD mode. roundTrip is the shared path.
 * nativeV6RingsWork and postQuantumPairsWork run it over the classic and post-quantum kinds, and
 * the other tests cover a post-quantum subkey on a version 4 key, a tampered chunk and the Argon2
 * memory cap. That cap is global state, restored in a finally block. PW, source, to, signedBy,
 * encrypt and decrypt come from the static TestKeys import.
 */
package com.branevik.utils.openpgp;

import static com.branevik.utils.openpgp.TestKeys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.pgp.KeyAlgorithm;
import com.branevik.utils.pgp.PGPKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import org.junit.jupiter.api.Test;

class V6KeysTest {

	/**
	 * One random source shared by key generation, session keys and the hand-built message below.
	 */
	static final SecureRandom RND = new SecureRandom();
	/**
	 * Numeric cipher, hash and compression preference lists handed to the KeyRing generators.
	 */
	static final int[] SYM = { 9, 7 }, HASH = { 10, 8 }, ZIP = { 2 };
	static final byte[] TEXT = "a text for version 6 keys\n".getBytes(StandardCharsets.UTF_8);

	/** The secret part's protection: S2K usage, cipher and AEAD octets of every key. */
	static void protectedWithOcb(KeyRing r) throws IOException {
		for (PgpKey k : r.keys()) {
			byte[] s = k.getSecretBody();
			// The secret body begins with the public body, so the protection fields start right
			// after it: at is the usage octet, at+1 is not checked, at+2 is the cipher and at+3 is
			// the AEAD mode.
			int at = k.getPublicBody().length;
			assertEquals(253, s[at] & 0xff);
			assertEquals(9, s[at + 2]);
			assertEquals(Aead.OCB, s[at + 3]);
		}
	}

	/** Exported, read back, unlocked; then (with messages) messages to it in every AEAD mode, signed by it. */
	static KeyRing roundTrip(KeyRing r, boolean messages) throws IOException {
		protectedWithOcb(r);
		// Exports r as armored ASCII, parses it back and keeps the first ring, so every later
		// check runs on the parsed copy and not on r.
		KeyRing back = KeyRing.read(new ByteArrayInputStream(r.armored(true, null).getBytes(StandardCharsets.US_ASCII))).get(0);
		assertEquals(6, back.primary.version);
		// A wrong passphrase must throw with reason 2, the same reason the Argon2 test expects for
		// a wrong message passphrase.
		assertEquals(2, assertThrows(PgpException.class, () -> back.primary.unlock("wrong".toCharArray())).reason);
		PgpMessages.KeySource keys = source(PW, back);
		// A non-null result shows that the parsed ring still offers an encryption subkey, which
		// needs its binding signature to check out.
		assertNotNull(back.encryptionKey(0, false), "the binding verifies");
		// With messages false the loop runs over an empty array and does nothing; with it true,
		// one message is made per AEAD mode.
		for (int aead : messages ? new int[] { Aead.EAX, Aead.OCB, Aead.GCM } : new int[0]) {
			PgpMessages.Options o = signedBy(to(back.publicRing()), back);
			o.aead = aead;
			o.chunkSize = 0;   // 64-octet chunks: many of them
			// TEXT is passed twice, so the plaintext is the text repeated twice. decrypt returns
			// the plaintext at index 0 and a Result at index 1.
			Object[] d = decrypt(encrypt(o, TEXT, TEXT), keys, null, verifier(back.publicRing()));
			assertEquals(new String(TEXT, StandardCharsets.UTF_8).repeat(2), new String((byte[]) d[0], StandardCharsets.UTF_8));
			assertEquals(List.of("verified"), ((PgpMessages.Result) d[1]).signatures);
			// The session cipher id must come out as 9 in every mode and for every key kind passed
			// through here.
			assertEquals(9, ((PgpMessages.Result) d[1]).symmetric);
		}
		return back;
	}

	@Test
	void nativeV6RingsWork() throws IOException {
		for (boolean ed448 : new boolean[] { false, true }) {
			// Runs once with the ed448 flag off and once with it on. The first round trip includes
			// messages; the second, after the expiry is set, only re-reads and unlocks.
			KeyRing r = KeyRing.generateV6Native(ed448, "V6 <v6@example.org>", PW, SYM, HASH, ZIP, 0, RND);
			roundTrip(r, true);
			// the expiry sits on the direct-key signature
			r.setExpiration(r.primary.unlock(PW), 7200, RND);
			KeyRing back = roundTrip(r, false);
			assertEquals(7200, back.expirationSeconds());
			// A time of exactly created + 7200 already counts as expired, so the boundary second
			// is included.
			assertTrue(back.isExpired(back.primary.created + 7200));
		}
	}

	@Test
	void postQuantumPairsWork() throws Exception {
		for (String kind : new String[] { "PQC", "PQC_HIGH", "SLH_DSA_128F" }) {
			PGPKeyPair p = PGPKeyPair.generateKeyPair(0, "Pq <pq@example.org>", kind, new String(PW),
					new String[] { "ZLIB" }, new String[] { "SHA256" }, new String[] { "AES_128" }, 0);
			KeyRing back = roundTrip(p.secretRing, true);
			// The primary's algorithm and the encryption subkey's algorithm, in that order, must
			// equal the pair that pqAlgorithms lists for the kind.
			assertArrayEquals(KeyRing.pqAlgorithms(KeyAlgorithm.pqKind(kind)), new int[] { back.primary.algorithm, back.encryptionKey(0, true).algorithm });
		}
		// the slow SLH-DSA "s" sets are only made (without a user ID: two signatures), read back and unlocked
		for (String kind : new String[] { "slh-dsa-128s", "slh-dsa-256s" }) {
			KeyRing back = roundTrip(KeyRing.generatePq(kind, null, PW, SYM, HASH, ZIP, 0, RND), false);
			// For these kinds only the primary is compared, against the first entry of
			// pqAlgorithms.
			assertEquals(KeyRing.pqAlgorithms(kind)[0], back.primary.algorithm);
		}
	}

	@Test
	void aPostQuantumSubkeyJoinsAVersion4Key() throws Exception {
		PGPKeyPair p = PGPKeyPair.generateKeyPair(1024, "Old <old@example.org>", "RSA", new String(PW),
				new String[] { "ZIP" }, new String[] { "SHA256" }, new String[] { "AES_256" }, 0);
		// Adds a post-quantum subkey to the existing version 4 pair; the checks below show that it
		// stays version 4.
		p.addPqSubkey(new String(PW));
		PgpKey sub = p.publicRing.encryptionKey(0, false);
		assertEquals(PgpKey.MLKEM768_X25519, sub.algorithm);
		assertEquals(4, sub.version);
		assertEquals(3, p.secretRing.keys().size());
		PgpMessages.Options o = to(p.publicRing);
		o.integrity = false;   // a post-quantum recipient turns it back on
		Object[] d = decrypt(encrypt(o, TEXT), source(PW, p.secretRing), null, null);
		assertArrayEquals(TEXT, (byte[]) d[0]);
		// integrityProtected is true even though the options switched integrity off.
		assertTrue(((PgpMessages.Result) d[1]).integrityProtected);
	}

	@Test
	void aTamperedChunkFailsItsTag() throws IOException {
		PgpMessages.Options o = new PgpMessages.Options();
		o.password = PW;
		o.aead = Aead.OCB;
		o.chunkSize = 0;
		o.compression = PgpMessages.COMPRESS_NONE;
		// 1000 zero octets, password only and uncompressed, so every chunk carries known
		// plaintext.
		byte[] msg = encrypt(o, new byte[1000]);
		assertArrayEquals(new byte[1000], (byte[]) decrypt(msg, null, PW, null)[0]);
		// Flipping the lowest bit of the middle octet must make decryption throw Aead.BadTag
		// instead of returning altered data.
		msg[msg.length / 2] ^= 1;
		assertThrows(Aead.BadTag.class, () -> decrypt(msg, null, PW, null));
	}

	@Test
	void argon2PassphraseMessagesOpenWithinTheMemoryLimit() throws IOException {
		byte[] sk = new byte[32];
		RND.nextBytes(sk);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Builds a message by hand. Packet tag 3 holds a version 6 session key packet for cipher 9
		// in EAX mode, with an Argon2 S2K whose last parameter, 13, asks for 2^13 KiB = 8 MiB,
		// wrapping sk under PW.
		Packets.packet(b, 3, Aead.skeskV6(9, Aead.EAX, S2k.argon2(RND, 1, 2, 13), PW, sk, RND));
		// The tag 18 body uses partial lengths, so its size need not be known before writing.
		OutputStream enc = Packets.partial(b, 18);
		try (Aead.Writer w = new Aead.Writer(enc, 9, Aead.EAX, 6, sk, RND)) {
			ByteArrayOutputStream lit = new ByteArrayOutputStream();
			// Literal data header: format octet 0x62, a zero file-name length, then four zero date
			// octets, followed by the text.
			lit.write(new byte[] { 0x62, 0, 0, 0, 0, 0 });
			lit.write(TEXT);
			Packets.packet(w, 11, lit.toByteArray());
		}
		// Closed after the AEAD writer has written its last chunk into it, which completes the
		// partial-length body.
		enc.close();
		assertArrayEquals(TEXT, (byte[]) decrypt(b.toByteArray(), null, PW, null)[0]);
		assertEquals(2, assertThrows(PgpException.class, () -> decrypt(b.toByteArray(), null, "wrong".toCharArray(), null)).reason);
		// Saved because the setter changes global state that later tests depend on; the finally
		// block restores it.
		int max = S2k.getArgon2MaxMemoryExponent();
		try {
			S2k.setArgon2MaxMemoryExponent(12);   // clamped to 10..23
			assertEquals(12, S2k.getArgon2MaxMemoryExponent());
			PgpException e = assertThrows(PgpException.class, () -> decrypt(b.toByteArray(), null, PW, null));
			// An exponent of 12 allows 2^12 KiB = 4 MiB, below the 8 MiB that exponent 13 asks
			// for, so a correct passphrase is refused too.
			assertTrue(e.getMessage().startsWith("Argon2 asks for 8 MiB of memory; at most 4 MiB"), e.getMessage());
		} finally {
			S2k.setArgon2MaxMemoryExponent(max);
		}
	}
}
