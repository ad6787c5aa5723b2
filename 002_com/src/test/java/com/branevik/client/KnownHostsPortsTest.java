package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnownHostsPortsTest {
	@TempDir
	Path dir;

	@Test
	void addsPortLinesOncePerFamily() throws Exception {
		File f = dir.resolve("known_hosts").toFile();
		String old = "# mine\n|1|hashed= ssh-rsa HASHED\nexample.com ssh-rsa AAAA\nexample.com,10.0.0.1 ecdsa-sha2-nistp256 BBBB\n"
				+ "example.com rsa-sha2-512 CCCC\nother.net ssh-ed25519 DDDD\n[example.com]:2200 ssh-ed25519 EEEE";
		Files.write(f.toPath(), old.getBytes(StandardCharsets.UTF_8));
		Vector<String[]> pairs = new Vector<>();
		pairs.add(new String[] { "extra~[example.com]", "2222" });
		pairs.add(new String[] { "example.com", "2222" });
		pairs.add(new String[] { "example.com", "22" });
		Vector<String> added = KnownHostsPorts.apply(f, pairs, "added for ports");
		// One per family, the first of each in file order; an entry for another port does not count.
		assertEquals("[[example.com]:2222 ssh-rsa AAAA, [example.com]:2222 ecdsa-sha2-nistp256 BBBB]", added.toString());
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertEquals(old + "\r\n# added for ports\r\n" + String.join("\r\n", added) + "\r\n", text);

		// Once the entries are there, nothing is added again.
		assertTrue(KnownHostsPorts.apply(f, pairs, "again").isEmpty());
		assertEquals(text, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

		// The first plan flags whether the legacy line also served port 22.
		assertTrue(KnownHostsPorts.plan(old, "example.com", 2222).get(0).also_22);
		assertTrue(KnownHostsPorts.plan("[example.com]:2200 ssh-rsa AAAA", "example.com", 2201).isEmpty());
	}
}
