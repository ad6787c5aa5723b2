package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import tasks.FileParserTask;

/** S3CrushClient against s3proxy (in-process, loopback, transient blob store). */
@Timeout(60)
class S3CrushClientTest {
	@RegisterExtension
	static S3ProxyExtension s3 = S3ProxyExtension.builder().withBlobStoreProvider("transient").withCredentials("key", "secret").build();

	static S3CrushClient client(String secret, String path) throws Exception {
		S3CrushClient c = (S3CrushClient) Common.getClient("s3://key:" + secret + "@127.0.0.1:" + s3.getUri().getPort() + "/", "test", null);
		c.setConfig("s3_ssl", "false");
		c.login("key", secret, path);
		return c;
	}

	@Test
	void filesAndFolders() throws Exception {
		S3CrushClient c = client("secret", "/");
		assertTrue(c.makedir("/bkt/"));
		OutputStream out = c.upload("/bkt/d/x y.csv", 0, true, true);
		out.write("a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
		out.close();
		Vector v = c.list("/bkt/d/", new Vector());
		assertEquals(1, v.size());
		Properties p = (Properties) v.elementAt(0);
		assertEquals("x y.csv", p.getProperty("name"));
		assertEquals("FILE", p.getProperty("type"));
		assertEquals("8", p.getProperty("size"));
		assertEquals("DIR", c.stat("/bkt/d").getProperty("type"));
		assertEquals("b\n1", new String(c.download("/bkt/d/x y.csv", 2, 5, true).readAllBytes(), StandardCharsets.UTF_8));

		assertTrue(c.rename("/bkt/d/", "/bkt/e/"));
		assertNull(c.stat("/bkt/d/x y.csv"));
		assertEquals(8, c.getLength("/bkt/e/x y.csv"));
		assertTrue(c.delete("/bkt/e/x y.csv"));
		assertNull(c.stat("/bkt/e/x y.csv"));
		assertNull(c.stat("/nobucket/x"));

		assertTrue(c.makedir("/bkt/empty/"));
		assertEquals("DIR", c.stat("/bkt/empty").getProperty("type"));
		assertEquals("DIR", ((Properties) c.list("/bkt/", new Vector()).lastElement()).getProperty("type"), "its marker lists as a folder");
		assertTrue(c.delete("/bkt/empty/"));
		assertNull(c.stat("/bkt/empty"));
	}

	@Test
	void loginRefused() throws Exception {
		Exception e = assertThrows(Exception.class, () -> client("wrong", "/"));
		assertTrue(e.getMessage().contains("failure"), e.getMessage());
		assertTrue(e.getMessage().contains("S3 403"), e.getMessage());
	}

	@Test
	void fileParserTaskReadsCsvFromS3() throws Exception {
		S3CrushClient c = client("secret", "/");
		c.makedir("/bkt/");
		OutputStream out = c.upload("/bkt/in/a.csv", 0, true, true);
		out.write("id,city\n1,Oslo\n2,Bergen\n".getBytes(StandardCharsets.UTF_8));
		out.close();
		Properties prefs = new Properties(), item = new Properties();
		prefs.put("sourceFilter", "*");
		prefs.put("delimiter", "comma");
		prefs.put("column_headers", "true");
		item.put("url", "s3://key:secret@127.0.0.1:" + s3.getUri().getPort() + "/bkt/in/a.csv");
		item.put("s3_ssl", "false");
		Vector items = new Vector();
		items.addElement(item);
		Common.System2.put("enterprise_level", "1");
		try {
			FileParserTask t = new FileParserTask(prefs, items, new Properties(), new Vector());
			t.run();
			assertNull(t.error);
			assertEquals(3, t.newItems.size());
			assertEquals("Bergen", ((Properties) t.newItems.elementAt(2)).getProperty("city"));
		} finally {
			Common.System2.remove("enterprise_level");
		}
	}
}
