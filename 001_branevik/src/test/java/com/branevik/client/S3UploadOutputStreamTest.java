/*
 * Exercises S3UploadOutputStream against an in-process s3proxy with a transient blob store.
 * client() builds an S3Client over plain HTTP on the proxy's loopback port, with two upload
 * threads, and creates the bucket bkt. stream() starts a multipart upload with a 5 MiB part size.
 * One test checks part splitting, read-back and the cache updates; the other checks an empty
 * upload and a part the server refuses in the background.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The S3 multipart upload stream against s3proxy (in-process, loopback, transient blob store). */
@Timeout(60)
class S3UploadOutputStreamTest {
	@RegisterExtension
	static S3ProxyExtension s3 = S3ProxyExtension.builder().withBlobStoreProvider("transient").withCredentials("key", "secret").build();

	static S3Client client() throws Exception {
		S3Client c = (S3Client) Common.getClient("s3://key:secret@127.0.0.1:" + s3.getUri().getPort() + "/", "test", null);
		c.setConfig("s3_ssl", "false");
		c.setConfig("s3_threads_upload", "2");
		c.login("key", "secret", "/");
		c.makedir("/bkt/");
		return c;
	}

	static S3UploadOutputStream stream(S3Client c, String path, Vector parts, Vector done) throws Exception {
		// The part size is 5 * 1024 * 1024 = 5242880 bytes. The parts and done vectors are handed
		// to the stream, and the tests read them back.
		return new S3UploadOutputStream(c, 5 * 1024 * 1024, new StringBuffer("1"), parts, done, c.startUpload(path), path);
	}

	@Test
	void twelveMegabytesInThreeParts() throws Exception {
		// The property is set to "0" before the upload so that the later assertion can check the
		// pending-byte count is back at zero after close.
		System.getProperties().put("branevik.ram_pending_bytes_s3_upload", "0");
		S3Client c = client();
		// Listing the bucket first fills the list cache for "/bkt/". The final assertion reads
		// that cache back and expects f.bin as its last entry.
		c.list("/bkt/", new Vector());
		byte[] data = new byte[12 * 1024 * 1024];
		new Random(7).nextBytes(data);
		Vector parts = new Vector(), done = new Vector();
		S3UploadOutputStream out = stream(c, "/bkt/f.bin", parts, done);
		// 12 MiB in 65536-byte writes is 192 calls. No single write lines up with a whole part.
		for (int x = 0; x < data.length; x += 65536)
			out.write(data, x, 65536);
		out.close();

		// 12 MiB cut into 5 MiB parts gives 5 + 5 + 2 MiB, so three parts, numbered "1" to "3" in
		// order.
		assertEquals(3, parts.size());
		for (int x = 0; x < 3; x++)
			assertEquals("" + (x + 1), ((Properties) parts.elementAt(x)).getProperty("part_number"));
		assertArrayEquals(data, c.download("/bkt/f.bin", 0, -1, true).readAllBytes());
		assertEquals("0", System.getProperty("branevik.ram_pending_bytes_s3_upload"));
		assertEquals("" + data.length, ((Properties) c.get_cache_item("stat_cache").get("/bkt/f.bin")).getProperty("size"));
		Vector listed = (Vector) ((Properties) c.get_cache_item("list_cache").get("/bkt/")).get("o");
		assertEquals("f.bin", ((Properties) listed.lastElement()).getProperty("name"));
	}

	@Test
	void emptyStreamAndRefusedPart() throws Exception {
		S3Client c = client();
		stream(c, "/bkt/empty", new Vector(), new Vector()).close();
		assertEquals(0, c.download("/bkt/empty", 0, -1, true).readAllBytes().length);

		// part 1, signed with a wrong secret, is refused in the background; the last part goes through
		Vector done = new Vector();
		S3UploadOutputStream out = stream(c, "/bkt/no", new Vector(), done);
		// The wrong secret applies to requests signed from here on. 81 writes of 65536 bytes make
		// 5308416 bytes, which is more than one 5242880-byte part, so part 1 is filled and sent
		// with this secret.
		c.secretKey = "wrong";
		for (int x = 0; x < 81; x++)
			out.write(new byte[65536]);
		// The test waits until the background send of part 1 has finished and landed in done. Only
		// then is the secret restored, so part 1 is surely signed wrongly.
		while (done.size() < 1)
			Thread.sleep(10);
		c.secretKey = "secret";
		out.write(new byte[65536]);
		// The last part is signed correctly, yet close still fails because part 1 was refused.
		IOException e = assertThrows(IOException.class, out::close);
		assertTrue(e.getMessage().contains("S3 403 SignatureDoesNotMatch"), e.getMessage());
		e = assertThrows(IOException.class, () -> c.download("/bkt/no", 0, -1, true));
		// The upload was never completed, so no object exists under the key.
		assertTrue(e.getMessage().startsWith("S3 404"), e.getMessage());
	}
}
