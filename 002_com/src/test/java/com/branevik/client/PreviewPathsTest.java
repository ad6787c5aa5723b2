package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class PreviewPathsTest {
	static final String ID = "[0-9a-f]{16}";

	@Test
	void bucketFolders() {
		String url = "s3://AKIA:se/cr+et@s3.example.com/bucket/a b/File.txt";
		String folder = PreviewPaths.folder("/prev/", url, new Properties());
		assertTrue(folder.matches("/prev/Preview/s3/s3\\.example\\.com_443~" + ID + "/bucket/a b/File\\.txt~[0-9a-f]{16}/"), folder);
		assertTrue(folder.startsWith(PreviewPaths.accountFolder("/prev/", url, new Properties())));
		// Neither the password nor, for buckets, the user name picks the account folder; the host does.
		assertEquals(PreviewPaths.accountFolder("", url, null), PreviewPaths.accountFolder("", "s3://OTHER:pw@s3.example.com/bucket/", null));
		assertNotEquals(PreviewPaths.accountFolder("", url, null), PreviewPaths.accountFolder("", "s3://AKIA:x@s3.other.com/bucket/", null));
		assertEquals("/p/Preview/s3/", PreviewPaths.protocolFolder("/p/", "S3"));
		assertTrue(PreviewPaths.remote(url));
		assertFalse(PreviewPaths.remote("file:///tmp/a.txt"));
	}

	@Test
	void storeFoldersWaitForTheStoreId() {
		String url = "dropbox://me:pw1@dropbox.com/Docs/a.txt";
		Properties item = new Properties();
		PreviewPaths.takeWanted();
		String provisional = PreviewPaths.accountFolder("", url, item);
		assertTrue(provisional.matches("Preview/dropbox/dropbox\\.com~x[0-9a-f]{15}/"), provisional);
		assertFalse(PreviewPaths.storeKnown(url, item));
		Vector wanted = PreviewPaths.takeWanted();
		assertEquals(1, wanted.size());
		assertEquals(url, ((Object[]) wanted.get(0))[0]);

		PreviewPaths.learned(url, item, "dbid:AAB");
		assertTrue(PreviewPaths.storeKnown(url, item));
		String known = PreviewPaths.accountFolder("", url, item);
		assertTrue(known.matches("Preview/dropbox/dropbox\\.com~" + ID + "/"), known);
		// Another login to the same store shares the folder once its store id is learned.
		String other = "dropbox://me:pw2@dropbox.com/Docs/a.txt";
		assertNotEquals(known, PreviewPaths.accountFolder("", other, item));
		PreviewPaths.learned(other, item, "dbid:AAB");
		assertEquals(known, PreviewPaths.accountFolder("", other, item));
		assertTrue(PreviewPaths.takeWanted().isEmpty());
	}

	@Test
	void longPathsAndUnsafeNames() {
		StringBuffer p = new StringBuffer("file:///");
		for (int x = 0; x < 8; x++)
			p.append("segment-number-").append(x).append("-of-a-long-path/");
		String url = p + "f.txt";
		String folder = PreviewPaths.folder("/prev/", url, null);
		assertTrue(PreviewPaths.isLong("/prev/", url, null));
		assertTrue(folder.matches("/prev/Preview/file/_~" + ID + "/~long/([0-9a-f]{2})/\\1[0-9a-f]{38}/"), folder);
		assertFalse(PreviewPaths.isLong("/prev/", "file:///short/f.txt", null));

		assertEquals("f.txt", PreviewPaths.part(url));
		assertEquals("folder", PreviewPaths.part("file:///a/folder/"));
		assertTrue(PreviewPaths.safePart("CON").matches("_CON~[0-9a-f]{16}"));
		assertTrue(PreviewPaths.safePart("a:b. ").matches("a_b._~[0-9a-f]{16}"));
		assertNotEquals(PreviewPaths.safePart("A"), PreviewPaths.safePart("a"));
	}
}
