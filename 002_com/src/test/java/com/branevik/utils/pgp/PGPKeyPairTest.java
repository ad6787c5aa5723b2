/*
 * Tests the PGPKeyPair facade over KeyRing. It generates RSA, EC and sign-only pairs with
 * preference lists and an expiry, then loads them back from armored text, from a public key file
 * plus a secret key file, and from secret text alone. It also checks that bad files, unknown
 * algorithms or hashes, mismatched halves and a wrong passphrase are refused. Files go into a
 * JUnit temporary directory.
 */
package com.branevik.utils.pgp;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.openpgp.KeyRing;
import com.branevik.utils.openpgp.PgpKey;
import com.branevik.utils.openpgp.PgpSignature;
import com.branevik.utils.pgp.exceptions.NoPublicKeyFoundException;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PGPKeyPairTest {

	/**
	 * H names SHA512 twice; the EC pair's hash preference comes back with two entries, so the
	 * duplicate is dropped.
	 */
	static final String[] Z = { "ZLIB", "ZIP" }, H = { "SHA512", "SHA256", "SHA512" }, C = { "AES_256", "CAMELLIA_128" };

	@Test
	void generatedPairsLoadBackFromTextAndFiles(@TempDir Path dir) throws Exception {
		PGPKeyPair rsa = PGPKeyPair.generateRsaKeyPair(1024, "Frank <frank@example.org>", "pw");
		PGPKeyPair ec = PGPKeyPair.generateKeyPair(0, "Grace <grace@example.org>", "EC", "pw", Z, H, C, 30);
		PGPKeyPair sign = PGPKeyPair.generateKeyPair(1024, "Heidi", "rsa_sign_only", "pw", Z, H, C, 0);
		assertEquals(List.of(3, 2, 7, 8, 9, 10), ints(rsa.publicRing.preferred(PgpSignature.SP_PREF_SYMMETRIC)));   // CAST5 first, as asked
		assertEquals(List.of(10, 8), ints(ec.publicRing.preferred(PgpSignature.SP_PREF_HASH)));
		// The last generateKeyPair argument, 30, is a count of days, read back as 30 × 86400
		// seconds.
		assertEquals(30 * 86400, ec.publicRing.expirationSeconds());
		assertEquals(PgpKey.EDDSA_LEGACY, ec.publicRing.primary.algorithm);
		// A sign-only pair offers no key for encryption, so the lookup returns null.
		assertNull(sign.publicRing.encryptionKey(0, true));
		for (PGPKeyPair p : new PGPKeyPair[] { rsa, ec }) {
			// Public rings are armored with false and secret rings with true; both texts feed the
			// constructors below.
			String pub = p.publicRing.armored(false, null), sec = p.secretRing.armored(true, null);
			PGPKeyPair fromText = new PGPKeyPair(pub);
			assertEquals(p.publicRing.primary.getKeyId(), fromText.publicRing.primary.getKeyId());
			// Text holding only a public key gives a pair with no secret ring.
			assertNull(fromText.secretRing);
			Path pf = Files.writeString(dir.resolve("pub.asc"), pub), sf = dir.resolve("sec.gpg");
			Files.write(sf, p.secretRing.encoded(true));
			// Two-path constructor: an armored public key file and a binary secret key file.
			PGPKeyPair fromFiles = new PGPKeyPair(pf.toString(), sf.toString());
			assertEquals(p.publicRing.userIdTexts(), fromFiles.publicRing.userIdTexts());
			// unlock throws on a wrong passphrase, so reaching the next line shows the secret key
			// read from file opens with pw.
			fromFiles.secretRing.primary.unlock("pw".toCharArray());
			// Secret text alone still yields a public ring whose key ID matches.
			PGPKeyPair secretOnly = new PGPKeyPair(sec);
			assertEquals(p.publicRing.primary.getKeyId(), secretOnly.publicRing.primary.getKeyId());
		}
		// the halves of two different pairs do not make a pair
		Path other = Files.writeString(dir.resolve("other.asc"), ec.secretRing.armored(true, null));
		// The RSA public text is paired with the EC secret file; no public key matches, so the
		// constructor throws.
		assertThrows(NoPublicKeyFoundException.class, () -> new PGPKeyPair(rsa.publicRing.armored(false, null), other.toString()));
	}

	/**
	 * Boxes an int array into a List so assertEquals compares by element.
	 */
	static List<Integer> ints(int[] a) {
		return java.util.Arrays.stream(a).boxed().toList();
	}

	@Test
	void badInputsAreRefused(@TempDir Path dir) throws Exception {
		PGPKeyPair p = PGPKeyPair.generateKeyPair(1024, "Ivan", "RSA", "pw", Z, H, C, 0);
		Path f = dir.resolve("key.gpg");
		Files.write(f, p.publicRing.encoded(false));
		// A valid binary public key followed by stray text; the exception message ends with the
		// parser's cause after " : ".
		Files.write(f, "trailing text".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		NoPublicKeyFoundException e = assertThrows(NoPublicKeyFoundException.class, () -> new PGPKeyPair(f.toString()));
		assertEquals("The specified file does not contain an OpenPGP key. : invalid header encountered", e.getMessage());
		// A path that does not exist raises the same exception as a bad file.
		assertThrows(NoPublicKeyFoundException.class, () -> new PGPKeyPair("/no/such/key.asc"));
		assertThrows(PGPException.class, () -> PGPKeyPair.generateKeyPair(1024, "x", "DSA", "pw", Z, H, C, 0));
		// An unknown hash name fails generation just as the unsupported DSA kind above does.
		assertThrows(PGPException.class, () -> PGPKeyPair.generateKeyPair(1024, "x", "RSA", "pw", Z, new String[] { "SHA999" }, C, 0));
		KeyRing before = p.secretRing;
		assertThrows(WrongPasswordException.class, () -> p.addPqSubkey("not pw"));
		// A failed addPqSubkey leaves secretRing pointing at the same object as before.
		assertSame(before, p.secretRing);
	}
}
