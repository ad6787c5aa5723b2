package com.branevik.utils.openpgp;

import static com.branevik.utils.openpgp.TestKeys.PW;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyRingTest {

	static final SecureRandom RND = new SecureRandom();
	static final int[] SYM = { 9, 8, 7 }, HASH = { 8, 10 }, ZIP = { 2, 1 };

	static KeyRing only(List<KeyRing> l) {
		assertEquals(1, l.size());
		return l.get(0);
	}

	@Test
	void ecRingsOnNistCurvesCarryTheirSettings() throws IOException {
		for (EcCurves.Curve c : new EcCurves.Curve[] { EcCurves.P256, EcCurves.P384 }) {
			KeyRing r = KeyRing.generateEc(c, "Carol <carol@example.org>", PW, SYM, HASH, ZIP, 86400, RND);
			assertEquals("Carol <carol@example.org>", r.primaryUserId().text());
			assertEquals(c, r.primary.getCurve());
			assertEquals(86400, r.expirationSeconds());
			assertFalse(r.isExpired(r.primary.created + 86399));
			assertTrue(r.isExpired(r.primary.created + 86400));
			assertArrayEquals(SYM, r.preferred(PgpSignature.SP_PREF_SYMMETRIC));
			PgpKey sub = r.encryptionKey(r.primary.created, false);
			assertEquals(PgpKey.ECDH, sub.algorithm);
			assertEquals(12, r.keyFlags(sub));
			assertEquals(3, r.keyFlags(r.primary));
			assertSame(r.primary, r.signingKey(r.primary.created, false));
			assertNull(r.encryptionKey(r.primary.created + 90000, false), "expired");
			assertEquals(c == EcCurves.P384 ? 9 : 8, r.primarySelfSig().hashAlgo);
		}
	}

	@Test
	void ringsExportAndLoadBack() throws IOException {
		KeyRing r = KeyRing.generate25519("Dave <dave@example.org>", PW, SYM, HASH, ZIP, 0, RND);
		String sec = r.armored(true, "test 1"), pub = r.armored(false, null);
		assertTrue(sec.startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----\nVersion: test 1\n"), sec);
		// two blocks in one file, text around them
		String both = "my keys\n" + pub + "\n" + sec + "end\n";
		List<KeyRing> pair = KeyRing.readKeyPairFile(new ByteArrayInputStream(both.getBytes(StandardCharsets.US_ASCII)));
		assertEquals(2, pair.size());
		assertFalse(pair.get(0).secret);
		assertTrue(pair.get(1).secret);
		KeyRing s = only(KeyRing.readFirst(new ByteArrayInputStream(both.getBytes(StandardCharsets.US_ASCII)), true));
		assertEquals(r.primary.getKeyId(), s.primary.getKeyId());
		assertNotNull(s.encryptionKey(0, true).unlock(PW).mpis);
		KeyRing bin = only(KeyRing.readBinaryKeyFile(new ByteArrayInputStream(r.encoded(true)), null));
		assertArrayEquals(r.encoded(true), bin.encoded(true));
		assertEquals(List.of("Dave <dave@example.org>"), bin.userIdTexts());
		assertEquals(2, bin.keys().size());
		// damaged armor: a changed character in the signature material at the end fails the checksum
		int at = pub.indexOf("\n=") - 10;
		String bad = pub.substring(0, at) + (pub.charAt(at) == 'A' ? 'B' : 'A') + pub.substring(at + 1);
		assertThrows(Armor.InvalidArmor.class, () -> KeyRing.read(new ByteArrayInputStream(bad.getBytes(StandardCharsets.US_ASCII))));
	}

	@Test
	void legacyEdDsaKeysOnEd448Sign() throws Exception {
		Object[] n = PkCrypto.generateNative(PgpKey.ED448, RND);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(EcCurves.ED448.oid.length);
		b.write(EcCurves.ED448.oid);
		Packets.mpiBytes(b, PgpMessagesTest.join(new byte[] { 0x40 }, (byte[]) n[0]));
		PgpKey k = PgpKey.create(4, 0, PgpKey.EDDSA_LEGACY, b.toByteArray());
		PgpKey.Secret s = new PgpKey.Secret(new BigInteger[] { new BigInteger(1, ((PgpKey.Secret) n[1]).nativeKey) }, null);
		byte[] digest = new byte[32];
		RND.nextBytes(digest);
		assertTrue(PkCrypto.verify(k, 8, digest, new ByteArrayInputStream(PkCrypto.sign(k, s, 8, digest, RND))));
	}

	@Test
	void editsChangeTheRing() throws IOException {
		KeyRing r = KeyRing.generateRsa(1024, "Erin <erin@example.org>", PW, SYM, HASH, ZIP, 0, RND);
		char[] npw = "new one".toCharArray();
		assertEquals(2, assertThrows(PgpException.class, () -> r.changePassword("wrong".toCharArray(), npw, RND)).reason);
		r.primary.unlock(PW);   // a failed change leaves the ring as it was
		r.changePassword(PW, npw, RND);
		for (PgpKey k : r.keys()) {
			assertEquals(2, assertThrows(PgpException.class, () -> k.unlock(PW)).reason);
			k.unlock(npw);
		}
		PgpKey.Secret ps = r.primary.unlock(npw);
		r.setExpiration(ps, 7200, RND);
		assertEquals(7200, r.expirationSeconds());
		assertNotNull(r.encryptionKey(r.primary.created + 7000, false));
		assertNull(r.encryptionKey(r.primary.created + 7300, false));
		r.changePrimaryUserId(ps, "Erin B <erin.b@example.org>", RND);
		assertEquals("Erin B <erin.b@example.org>", r.primaryUserId().text());
		assertEquals(List.of("Erin B <erin.b@example.org>"), r.userIdTexts());
		assertEquals(7200, r.expirationSeconds(), "the settings survive the new certification");
		// another copy of the same key with a user ID of its own joins by merge
		KeyRing other = r.withFirstUserIdReplaced(ps, "Erin <erin@work.example>", 8, RND);
		KeyRing pub = r.publicRing();
		pub.merge(other.publicRing());
		pub.merge(other.publicRing());
		assertEquals(List.of("Erin B <erin.b@example.org>", "Erin <erin@work.example>"), pub.userIdTexts());
		assertTrue(pub.removeUserId("Erin <erin@work.example>"));
		assertEquals(List.of("Erin B <erin.b@example.org>"), pub.userIdTexts());
		assertThrows(PgpException.class, () -> pub.merge(KeyRing.generateRsaSignOnly(1024, "x", null, SYM, HASH, ZIP, 0, RND)));
	}
}
