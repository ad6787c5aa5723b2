package tasks.as2v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.Common;

public class LegacyKeystoresTest {
	@TempDir
	static Path dir;
	static String p12, jks;

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@BeforeAll
	static void keystores() throws Exception {
		p12 = dir.resolve("signer.p12").toString();
		jks = dir.resolve("partners.jks").toString();
		keytool("-genkeypair", "-alias", "Signer", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=signer", "-validity", "2", "-keystore", p12, "-storetype", "PKCS12", "-storepass", "storepw", "-keypass", "storepw");
		keytool("-genkeypair", "-alias", "Partner", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=partner", "-validity", "2", "-keystore", jks, "-storetype", "JKS", "-storepass", "jkspass", "-keypass", "jkspass");
	}

	@Test
	void signerAndPartner() throws Exception {
		// stored passwords are encrypted, or plain text; aliases match in any case
		LegacyKeystores.Signer s = LegacyKeystores.signer(p12, "pkcs12", Common.encryptDecrypt("storepw", true), "", "SIGNER");
		assertNotNull(s.key);
		assertEquals("CN=signer", s.certificate.getSubjectX500Principal().getName());
		X509Certificate partner = LegacyKeystores.partnerCertificate(jks, "jks", "jkspass", "partner");
		assertEquals("CN=partner", partner.getSubjectX500Principal().getName());
		// no alias: the first key entry
		assertNotNull(LegacyKeystores.signer(p12, "pkcs12", "storepw", "", "").key);

		// the server's in-memory copy wins over the (absent) file
		String mem = dir.resolve("nowhere/cached.pfx").toString();
		Properties cached = new Properties();
		cached.put("bytes", Files.readAllBytes(new File(p12).toPath()));
		Common.System2.put("branevik.keystores." + mem.toUpperCase(), cached);
		try {
			assertEquals(s.certificate, LegacyKeystores.signer(mem, "jks", "storepw", "", "signer").certificate, ".pfx is read as pkcs12");
		} finally {
			Common.System2.remove("branevik.keystores." + mem.toUpperCase());
		}
	}

	@Test
	void errorsAreCleaned() throws Exception {
		// a wrong password: the message names the keystore without its user info, and no line breaks
		String url = "file://bob:hunter2@/keys/p.jks";
		Properties cached = new Properties();
		cached.put("bytes", Files.readAllBytes(new File(jks).toPath()));
		Common.System2.put("branevik.keystores." + url.toUpperCase(), cached);
		try {
			Exception e = assertThrows(Exception.class, () -> LegacyKeystores.partnerCertificate(url, "jks", "wrong", "a\nb"));
			assertEquals("keystore file:///keys/p.jks alias a b: the keystore could not be opened as jks (wrong keystore password, or not a jks keystore: IOException)", e.getMessage());
		} finally {
			Common.System2.remove("branevik.keystores." + url.toUpperCase());
		}
		Exception e = assertThrows(Exception.class, () -> LegacyKeystores.signer(jks, "jks", "jkspass", "", "nosuch"));
		assertTrue(e.getMessage().startsWith("Could not load key alias nosuch"), e.getMessage());
		e = assertThrows(Exception.class, () -> LegacyKeystores.signer(dir.resolve("missing.jks").toString(), "jks", "jkspass", "", ""));
		assertTrue(e.getMessage().contains("could not be read (FileNotFoundException)"), e.getMessage());
	}
}
