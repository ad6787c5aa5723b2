package com.branevik.utils.openpgp;

import static com.branevik.utils.openpgp.TestKeys.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpMessagesTest {

	static KeyRing alice, bob, eve;
	static PgpMessages.KeySource aliceKeys, bobKeys;
	static final SecureRandom RND = new SecureRandom();
	static final byte[] TEXT1 = "first part of the text\r\n".getBytes(StandardCharsets.UTF_8);
	static final byte[] TEXT2 = "second part, ünïcode\n".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void keys() throws IOException {
		int[] sym = { 9, 7 }, hash = { 8 }, zip = { 1 };
		alice = KeyRing.generateRsa(1024, "Alice <alice@example.org>", PW, sym, hash, zip, 0, RND);
		bob = KeyRing.generate25519("Bob <bob@example.org>", PW, sym, hash, zip, 0, RND);
		eve = KeyRing.generateEc(EcCurves.P256, "Eve <eve@example.org>", PW, sym, hash, zip, 0, RND);
		aliceKeys = source(PW, alice);
		bobKeys = source(PW, bob);
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.writeBytes(p);
		return b.toByteArray();
	}

	static int reason(byte[] msg, PgpMessages.KeySource keys, char[] pw) {
		return assertThrows(PgpException.class, () -> decrypt(msg, keys, pw, null)).reason;
	}

	@Test
	void signedTextToTwoRecipientsRoundTrips() throws IOException {
		for (int z : new int[] { 0, 1, 2, 3 })
			for (boolean armor : new boolean[] { false, true }) {
				PgpMessages.Options o = signedBy(to(alice, bob), eve);
				o.compression = z;
				o.armor = armor;
				o.fileName = "note.txt";
				byte[] msg = encrypt(o, TEXT1, TEXT2);
				assertEquals(armor, new String(msg, StandardCharsets.ISO_8859_1).startsWith("-----BEGIN PGP MESSAGE-----"));
				for (PgpMessages.KeySource me : List.of(aliceKeys, bobKeys)) {
					Object[] r = decrypt(msg, me, null, verifier(eve.publicRing()));
					PgpMessages.Result res = (PgpMessages.Result) r[1];
					assertArrayEquals(join(TEXT1, TEXT2), (byte[]) r[0], "compression " + z);
					assertEquals(List.of("verified"), res.signatures);
					assertEquals("note.txt", res.fileName);
					assertTrue(res.integrityProtected);
				}
			}
	}

	@Test
	void binaryFileToOneKeyAndToAPassphrase() throws IOException {
		byte[] data = new byte[300_000];
		RND.nextBytes(data);
		assertArrayEquals(data, (byte[]) decrypt(encrypt(to(eve), data), source(PW, eve), null, null)[0]);
		PgpMessages.Options o = new PgpMessages.Options();
		o.password = "open sesame".toCharArray();
		o.compression = PgpMessages.COMPRESS_BZIP2;
		byte[] msg = encrypt(o, data);
		assertArrayEquals(data, (byte[]) decrypt(msg, null, "open sesame".toCharArray(), null)[0]);
		assertEquals(2, reason(msg, null, "open says me".toCharArray()));
		assertEquals(4, reason(msg, null, null));
	}

	@Test
	void signaturesAreCheckedAgainstTheData() throws IOException {
		// signed, not encrypted nor compressed: the text stands in the clear
		PgpMessages.Options o = signedBy(new PgpMessages.Options(), alice);
		o.compression = PgpMessages.COMPRESS_NONE;
		byte[] msg = encrypt(o, TEXT1);
		PgpMessages.Result r = (PgpMessages.Result) decrypt(msg, null, null, verifier(alice))[1];
		assertEquals(List.of("verified"), r.signatures);
		assertEquals(alice.signingKey(0, true).getKeyId(), r.signerKeyIds.get(0));
		assertEquals(List.of("nokey"), ((PgpMessages.Result) decrypt(msg, null, null, verifier(bob))[1]).signatures);
		int at = new String(msg, StandardCharsets.ISO_8859_1).indexOf("first");
		msg[at] ^= 1;
		Object[] changed = decrypt(msg, null, null, verifier(alice));
		assertEquals("girst", new String((byte[]) changed[0], 0, 5, StandardCharsets.UTF_8));
		assertEquals(List.of("broken"), ((PgpMessages.Result) changed[1]).signatures);
	}

	@Test
	void failuresGiveTheirReasons() throws IOException {
		PgpMessages.Options o = to(alice);
		o.compression = PgpMessages.COMPRESS_NONE;
		byte[] msg = encrypt(o, new byte[500]);
		assertEquals(3, reason(msg, bobKeys, null));
		assertEquals(5, reason(msg, null, PW));
		msg[msg.length - 100] ^= 0x40;   // inside the literal data: only the MDC can tell
		assertEquals(6, reason(msg, aliceKeys, null));
		assertEquals(1, reason("no message here".getBytes(StandardCharsets.US_ASCII), aliceKeys, null));
		String armored = new String(encrypt(armored(to(alice)), TEXT1), StandardCharsets.US_ASCII);
		PgpException cut = assertThrows(PgpException.class,
				() -> decrypt(armored.substring(0, armored.length() / 2).getBytes(StandardCharsets.US_ASCII), aliceKeys, null, null));
		assertEquals(1, cut.reason);
		assertTrue(cut.getMessage().endsWith("unexpected end of file in armored stream."), cut.getMessage());
	}

	static PgpMessages.Options armored(PgpMessages.Options o) {
		o.armor = true;
		return o;
	}

	@Test
	void literalListRoundTripsUnderAPassword() throws IOException {
		List<Object[]> in = new ArrayList<>();
		in.add(new Object[] { "a.txt", TEXT1, 1_700_000_000L });
		in.add(new Object[] { "empty", new byte[0], null });
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PgpMessages.writeLiterals(b, in, PW, RND);
		List<Object[]> out = PgpMessages.readLiterals(new ByteArrayInputStream(b.toByteArray()), PW);
		assertEquals(2, out.size());
		assertEquals("a.txt", out.get(0)[0]);
		assertArrayEquals(TEXT1, (byte[]) out.get(0)[1]);
		assertEquals(1_700_000_000L, out.get(0)[2]);
		assertEquals("empty", out.get(1)[0]);
		assertEquals(0, ((byte[]) out.get(1)[1]).length);
		assertEquals(2, assertThrows(PgpException.class,
				() -> PgpMessages.readLiterals(new ByteArrayInputStream(b.toByteArray()), "wrong".toCharArray())).reason);
		// a name over 255 UTF-8 octets is cut at a whole character (254 octets here)
		b.reset();
		PgpMessages.writeLiterals(b, List.<Object[]>of(new Object[] { "ü".repeat(200), TEXT1 }), PW, RND);
		out = PgpMessages.readLiterals(new ByteArrayInputStream(b.toByteArray()), PW);
		assertEquals("ü".repeat(127), out.get(0)[0]);
		assertArrayEquals(TEXT1, (byte[]) out.get(0)[1]);
	}

	@Test
	void literalListInACompressedPacketIsIntegrityChecked() throws IOException {
		for (int aead : new int[] { 0, Aead.OCB }) {
			PgpMessages.Options o = new PgpMessages.Options();
			o.password = PW;
			o.aead = aead;
			byte[] msg = encrypt(o, TEXT1);
			assertArrayEquals(TEXT1, (byte[]) PgpMessages.readLiterals(new ByteArrayInputStream(msg), PW).get(0)[1]);
			msg[msg.length - 1] ^= 1;   // in the MDC or the final tag, after the compressed packet
			assertThrows(PgpException.class, () -> PgpMessages.readLiterals(new ByteArrayInputStream(msg), PW), "aead " + aead);
		}
	}
}
