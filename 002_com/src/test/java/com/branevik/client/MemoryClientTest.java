package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class MemoryClientTest {
	/** The calls the drive and the tasks make, on any client; root is an existing empty folder path ending in "/". */
	static void exercise(GenericClient c, String root) throws Exception {
		assertFalse(c.login("", "", "").contains("failure"));
		assertNotNull(c.getConfig("crushAuth"));
		assertTrue(c.makedirs(root + "a/b/"));
		assertEquals("DIR", c.stat(root + "a/b").getProperty("type"));
		OutputStream out = c.upload(root + "a/b/f.txt", 0, true, true);
		out.write("hello world".getBytes());
		out.close();
		out = c.upload(root + "a/b/f.txt", 6, false, true);
		out.write("W".getBytes());
		out.close();
		assertEquals("hello World", read(c, root + "a/b/f.txt", 0, -1));
		assertEquals("lo W", read(c, root + "a/b/f.txt", 3, 7));
		out = c.upload(root + "a/b/f.txt", 5, true, true);
		out.write("!".getBytes());
		out.close();
		assertEquals("hello!", read(c, root + "a/b/f.txt", 0, -1));
		Properties stat = c.stat(root + "a/b/f.txt");
		assertEquals("FILE", stat.getProperty("type"));
		assertEquals("6", stat.getProperty("size"));
		assertEquals("f.txt", stat.getProperty("name"));
		// the url of an entry leads back to its path
		assertEquals(root + "a/b/f.txt", new VRL(stat.getProperty("url")).getPath());
		assertTrue(c.mdtm(root + "a/b/f.txt", 1000000000000L));
		assertEquals("1000000000000", c.stat(root + "a/b/f.txt").getProperty("modified"));
		c.upload_0_byte(root + "a/e.txt");
		Vector list = c.list(root + "a/", new Vector());
		assertEquals(2, list.size());
		assertTrue(c.rename(root + "a/b", root + "c"));
		assertNull(c.stat(root + "a/b/f.txt"));
		assertEquals("hello!", read(c, root + "c/f.txt", 0, -1));
		assertFalse(c.rename(root + "a/e.txt", root + "c"), "target exists");
		assertFalse(c.delete(root + "c"), "folder not empty");
		assertTrue(c.delete(root + "c/f.txt"));
		assertTrue(c.delete(root + "c"));
		assertNull(c.stat(root + "c"));
		assertThrows(Exception.class, () -> c.download(root + "c/f.txt", 0, -1, true));
		assertThrows(Exception.class, () -> c.upload(root + "nofolder/x", 0, true, true));
	}

	static String read(GenericClient c, String path, long start, long end) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Common.streamCopier(c.download(path, start, end, true), baos, false, true, true);
		return baos.toString();
	}

	@Test
	void memoryTree() throws Exception {
		GenericClient c = Common.getClient("memory:///", "test", null);
		assertInstanceOf(MemoryClient.class, c);
		exercise(c, "/mct/");
		// another client sees the same tree
		assertNotNull(Common.getClient("memory:///", "test", null).stat("/mct/a/e.txt"));
		// a url naming a user wants that user
		GenericClient u = Common.getClient("memory://bob:pw@/", "test", null);
		assertTrue(assertThrows(Exception.class, () -> u.login("bob", "bad", "")).getMessage().contains("failure"));
		assertFalse(u.login("bob", "pw", "").contains("failure"));
		assertThrows(IllegalArgumentException.class, () -> Common.getClient("ftp://h/", "", null));
	}
}
