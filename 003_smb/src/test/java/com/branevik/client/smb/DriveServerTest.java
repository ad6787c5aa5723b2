package com.branevik.client.smb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.filesys.DiskInterface;
import org.alfresco.jlan.server.filesys.FileAttribute;
import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileOpenParams;
import org.alfresco.jlan.server.filesys.NetworkFile;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.alfresco.jlan.server.filesys.TreeConnection;
import org.alfresco.jlan.smb.server.SMBServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The drive's SMB server as BraneVikDrive starts it, driven through the JLAN stand-in as clients would. */
class DriveServerTest {
	@TempDir
	static Path dir;
	static Path files, tmp;
	static SMBServer srv;
	static BraneVikDrive drive;

	@BeforeAll
	static void start() throws Exception {
		files = Files.createDirectories(dir.resolve("files"));
		tmp = Files.createDirectories(dir.resolve("tmp"));
		System.setProperty("crushftpdrive.tmp", tmp.toString());
		srv = startServer(files.toUri().toString());
	}

	static SMBServer startServer(String baseUrl) {
		System.setProperty("crushftpdrive.base_url", baseUrl);
		BraneVikDrive.headless = true;
		drive = new BraneVikDrive();
		drive.prefs = new Properties();
		drive.startServer();
		return (SMBServer) drive.srv;
	}

	static SrvSession logon(SMBServer srv) {
		SrvSession s = srv.openSession("127.0.0.1");
		assertEquals(0, srv.logon(s, "u", "p".getBytes(), 1));
		return s;
	}

	@Test
	void authenticatesSessions() {
		SrvSession s = logon(srv);
		assertNotNull(srv.connectTree(s, "BraneVikDriveHome"));
		assertEquals(1, ((Vector) ((Properties) s.getDriverState()).get("clients")).size(), "the proving client is pooled");
		assertEquals(-2, srv.logon(srv.openSession("127.0.0.1"), "GUEST", "p".getBytes(), 1));
		assertEquals(-2, srv.logon(srv.openSession("127.0.0.1"), "", "p".getBytes(), 1));
		assertEquals(-2, srv.logon(srv.openSession("127.0.0.1"), "u", null, 1));
		assertEquals(-2, srv.logon(srv.openSession("192.0.2.7"), "u", "p".getBytes(), 1));
		System.setProperty("crushftpdrive.allowed_ips", "127.0.0.1, 192.0.2.*");
		try {
			assertEquals(0, srv.logon(srv.openSession("192.0.2.7"), "u", "p".getBytes(), 1));
		} finally {
			System.clearProperty("crushftpdrive.allowed_ips");
		}
		// The remote refuses a user it does not know: the session is refused too.
		SMBServer mem = startServer("memory://u:secret@drive/");
		HTTPAuthenticator.userPass = "secret";
		try {
			assertEquals(0, mem.logon(mem.openSession("127.0.0.1"), "u", "x".getBytes(), 1));
			assertEquals(-2, mem.logon(mem.openSession("127.0.0.1"), "other", "x".getBytes(), 1));
		} finally {
			HTTPAuthenticator.userPass = null;
		}
	}

	@Test
	void readsAndWritesFiles() throws Exception {
		SrvSession s = logon(srv);
		TreeConnection t = srv.connectTree(s, "BraneVikDriveHome");
		DiskInterface drv = t.getInterface();
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		Files.write(files.resolve("big.bin"), data);
		NetworkFile f = drv.openFile(s, t, new FileOpenParams("\\big.bin"));
		byte[] buf = new byte[65546];
		long[][] ranges = { { 200000, 65536 }, { 0, 65536 }, { 290000, 10000 }, { 300000, 0 } };
		for (long[] r : ranges) {
			assertEquals(r[1], drv.readFile(s, t, f, buf, 10, 65536, r[0]), "read at " + r[0]);
			for (int x = 0; x < r[1]; x++)
				assertEquals(data[(int) r[0] + x], buf[10 + x]);
		}
		String[] copies = tmp.toFile().list();
		assertTrue(copies.length == 1 && copies[0].startsWith("big.bin_"), "the local copy lies in the temp folder");
		drv.closeFile(s, t, f);

		byte[] out = new byte[100000];
		new Random(2).nextBytes(out);
		NetworkFile w = drv.createFile(s, t, new FileOpenParams("\\new.bin"));
		int[] pieces = { 0, 40000, 70000, 100000 };
		for (int x = 0; x < 3; x++)
			assertEquals(pieces[x + 1] - pieces[x], drv.writeFile(s, t, w, out, pieces[x], pieces[x + 1] - pieces[x], pieces[x]));
		assertEquals(100000, drv.getFileInformation(s, t, "\\new.bin").getSize(), "an open file reports the size written so far");
		drv.closeFile(s, t, w);
		assertArrayEquals(out, Files.readAllBytes(files.resolve("new.bin")));
	}

	@Test
	void writesOutOfOrderAndReportsFailedTransfers() throws Exception {
		SrvSession s = logon(srv);
		TreeConnection t = srv.connectTree(s, "BraneVikDriveHome");
		DiskInterface drv = t.getInterface();
		// an append to a file never read, then a rewrite of what was already sent
		Files.write(files.resolve("app.txt"), "abc".getBytes());
		HTTPFile f = (HTTPFile) drv.openFile(s, t, new FileOpenParams("\\app.txt"));
		drv.writeFile(s, t, f, "def".getBytes(), 0, 3, 3);
		assertTimeoutPreemptively(Duration.ofSeconds(20), f::flushFile);
		drv.writeFile(s, t, f, "XY".getBytes(), 0, 2, 0);
		assertTimeoutPreemptively(Duration.ofSeconds(20), f::flushFile);
		drv.closeFile(s, t, f);
		assertEquals("XYcdef", Files.readString(files.resolve("app.txt")));

		Path gone = Files.createDirectories(files.resolve("gone"));
		Files.write(gone.resolve("x.txt"), "abc".getBytes());
		HTTPFile w = (HTTPFile) drv.openFile(s, t, new FileOpenParams("\\gone\\x.txt"));
		HTTPFile r = (HTTPFile) drv.openFile(s, t, new FileOpenParams("\\gone\\x.txt"));
		Files.delete(gone.resolve("x.txt"));
		Files.delete(gone);
		assertThrows(IOException.class, () -> drv.readFile(s, t, r, new byte[3], 0, 3, 0), "the download failed");
		drv.closeFile(s, t, r);
		drv.writeFile(s, t, w, "xyz".getBytes(), 0, 3, 0);
		assertThrows(IOException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(20), w::flushFile), "the upload failed");
		assertThrows(IOException.class, () -> drv.closeFile(s, t, w), "the upload failed");
	}

	@Test
	void listsRenamesAndDeletes() throws Exception {
		SrvSession s = logon(srv);
		TreeConnection t = srv.connectTree(s, "BraneVikDriveHome");
		DiskInterface drv = t.getInterface();
		Path list = Files.createDirectories(files.resolve("list"));
		Files.write(list.resolve("a.txt"), "abc".getBytes());
		Files.write(list.resolve(".hidden"), "x".getBytes());
		Files.createDirectories(list.resolve("sub"));
		Properties found = new Properties();
		SearchContext ctx = drv.startSearch(s, t, "\\list\\*", FileAttribute.Directory);
		for (FileInfo info = new FileInfo(); ctx.nextFileInfo(info); info = new FileInfo())
			found.put(info.getFileName(), info);
		assertEquals(3, found.size());
		assertEquals(3, ((FileInfo) found.get("a.txt")).getSize());
		assertFalse(((FileInfo) found.get("a.txt")).isHidden());
		assertTrue(((FileInfo) found.get(".hidden")).isHidden());
		assertTrue(((FileInfo) found.get("sub")).isDirectory());
		ctx = drv.startSearch(s, t, "\\list\\a.txt", 0);
		FileInfo one = new FileInfo();
		assertTrue(ctx.nextFileInfo(one));
		assertEquals("a.txt", one.getFileName());
		assertFalse(ctx.nextFileInfo(new FileInfo()));
		assertThrows(FileNotFoundException.class, () -> drv.startSearch(s, t, "\\nowhere\\*", 0));

		drv.renameFile(s, t, "\\list\\a.txt", "\\list\\b.txt");
		assertArrayEquals("abc".getBytes(), Files.readAllBytes(list.resolve("b.txt")));
		drv.deleteFile(s, t, "\\list\\b.txt");
		assertNull(drv.getFileInformation(s, t, "\\list\\b.txt"));
		assertThrows(IOException.class, () -> drv.deleteFile(s, t, "\\list\\b.txt"));
		drv.createDirectory(s, t, new FileOpenParams("\\list\\made"));
		assertTrue(drv.getFileInformation(s, t, "\\list\\made").isDirectory());
		drv.deleteDirectory(s, t, "\\list\\made");
		assertFalse(Files.exists(list.resolve("made")));
	}

	@Test
	void disconnectResetsThePanelWithoutATray() {
		drive.connected = true;
		drive.drive_status.setText("connected");
		drive.drive_disconnect_now.setVisible(true);
		drive.doDisconnect();
		assertFalse(drive.connected);
		assertEquals("Disconnected", drive.drive_status.getText());
		assertFalse(drive.drive_disconnect_now.isVisible());
	}
}
