package com.branevik.utils.openpgp;

import static com.branevik.utils.openpgp.TestKeys.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GnuPG (Debian's gnupg) reads what this library writes, and the other way round. */
class GpgInteropTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void needsGpg() {
		Assumptions.assumeTrue(new File("/usr/bin/gpg").canExecute(), "gpg is not installed");
	}

	@AfterAll
	static void stopAgent() throws Exception {
		new ProcessBuilder("gpgconf", "--homedir", home.toString(), "--kill", "gpg-agent").redirectErrorStream(true).start().waitFor(20, TimeUnit.SECONDS);
	}

	static String gpg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("gpg", "--homedir", home.toString(), "--batch", "--no-tty", "--pinentry-mode", "loopback",
				"--passphrase", new String(PW), "--trust-model", "always", "--status-file", home.resolve("status").toString()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("GNUPGHOME", home.toString());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		return Files.readString(home.resolve("status"));
	}

	@Test
	void rsaAndCurve25519MessagesGoBothWays() throws Exception {
		SecureRandom rnd = new SecureRandom();
		int[] sym = { 9 }, hash = { 8 }, zip = { 2 };
		for (KeyRing r : new KeyRing[] { KeyRing.generateRsa(2048, "Rsa <rsa@example.org>", PW, sym, hash, zip, 0, rnd),
				KeyRing.generate25519("Ed <ed@example.org>", PW, sym, hash, zip, 0, rnd) }) {
			String fpr = r.primary.getFingerprintHex();
			Path sec = Files.writeString(home.resolve("sec.asc"), r.armored(true, null));
			gpg("--import", sec.toString());
			// ours to gpg
			PgpMessages.Options o = signedBy(to(r), r);
			o.armor = true;
			Path ours = home.resolve("ours.asc"), plain = home.resolve("plain.txt");
			Files.write(ours, encrypt(o, "from this library\n".getBytes(StandardCharsets.UTF_8)));
			Files.deleteIfExists(plain);
			String status = gpg("--output", plain.toString(), "--decrypt", ours.toString());
			assertEquals("from this library\n", Files.readString(plain));
			assertTrue(status.contains("[GNUPG:] GOODSIG") && status.contains("DECRYPTION_OKAY"), status);
			// gpg's to ours
			Path theirs = home.resolve("theirs.asc");
			Files.writeString(plain, "from gpg\n");
			Files.deleteIfExists(theirs);
			gpg("--armor", "--local-user", fpr, "--recipient", fpr, "--output", theirs.toString(), "--sign", "--encrypt", plain.toString());
			Object[] d = decrypt(Files.readAllBytes(theirs), source(PW, r), null, verifier(r));
			assertEquals("from gpg\n", new String((byte[]) d[0], StandardCharsets.UTF_8));
			assertEquals(List.of("verified"), ((PgpMessages.Result) d[1]).signatures);
		}
	}
}
