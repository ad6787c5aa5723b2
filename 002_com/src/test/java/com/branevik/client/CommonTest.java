/*
 * Checks three Common helpers. The XML writer and reader must round-trip escaped text, keys that
 * are not XML names, empty strings, nested vectors and empty vectors. do_search must treat * and ?
 * as globs and REGEX: prefixes as regexes. encryptDecrypt must hide a string and restore it
 * exactly.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.jupiter.api.Test;

/** The rules the balancer's start and routing rest on: the prefs XML format, do_search and stored passwords. */
class CommonTest {
	@Test
	void xmlRoundTripsNestedPropertiesAndVectors() throws Exception {
		Properties root = new Properties();
		root.put("name", "a & <b>");
		root.put("127.0.0.1:8080", "key that is no XML name");
		Vector list = new Vector();
		Properties inner = new Properties();
		inner.put("host", "127.0.0.1");
		inner.put("empty", "");
		list.addElement(inner);
		list.addElement("text");
		list.addElement(new Vector(List.of("x", "y")));
		list.addElement(new Vector());
		root.put("list", list);
		File f = new File(Files.createTempDirectory("xml").toFile(), "prefs.XML");
		Common.writeXMLObject(f.getPath(), root, "prefs");
		// equals compares the whole tree, so any lost entry, changed type or dropped empty value
		// fails; a missing file reads as null.
		assertEquals(root, Common.readXMLObject(f.getPath()));
		assertNull(Common.readXMLObject(f.getPath() + ".missing"));
	}

	@Test
	void doSearchMatchesGlobsAndRegexes() {
		assertTrue(Common.do_search("127.0.0.*", "127.0.0.9", false, 0));
		assertTrue(Common.do_search("10.?.1.1", "10.2.1.1", false, 0));
		assertFalse(Common.do_search("127.0.0.1", "127.0.0.10", false, 0));
		assertFalse(Common.do_search("a.b", "axb", false, 0));
		assertTrue(Common.do_search("REGEX:*", "GET / HTTP/1.1\r\n\r\n", false, 0));
		// The .* parts must cross the CRLFs for this to match.
		assertTrue(Common.do_search("REGEX:.*HOST: A\\.EXAMPLE.*", "GET / HTTP/1.1\r\nHOST: A.EXAMPLE\r\n\r\n", false, 0));
		assertFalse(Common.do_search("REGEX:.*HOST: A\\.EXAMPLE.*", "GET / HTTP/1.1\r\nHOST: B.EXAMPLE\r\n\r\n", false, 0));
	}

	@Test
	void encryptDecryptRoundTrips() {
		String hidden = Common.encryptDecrypt("secret pass", true);
		assertNotEquals("secret pass", hidden);
		assertEquals("secret pass", Common.encryptDecrypt(hidden, false));
		// Null and empty input both give "", and text that was never hidden cannot be decoded.
		assertEquals("", Common.encryptDecrypt(null, false));
		assertEquals("", Common.encryptDecrypt("", true));
		assertThrows(IllegalArgumentException.class, () -> Common.encryptDecrypt("not hidden", false));
	}
}
