package com.branevik.client.smb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.Vector;

import com.branevik.client.Common;

import net.fusejna.DirectoryFiller;
import net.fusejna.ErrorCodes;
import net.fusejna.StructStat.StatWrapper;
import net.fusejna.StructStatvfs.StatvfsWrapper;
import net.fusejna.types.TypeMode.NodeType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CrushFuse over a file: folder, called as FUSE would after the drive connected. */
class CrushFuseTest {
	@Test
	void servesTheRemoteAsFuseWould(@TempDir Path dir) throws Exception {
		HTTPAuthenticator.userName = "u";
		HTTPAuthenticator.userPass = "p";
		HTTPAuthenticator.crushAuth = "session";
		try {
			// FUSE hands paths below the mount, which shows the base URL's folder
			CrushFuse fs = new CrushFuse(false, "file://" + dir + "/", "Home", "BraneVikDrive");
			String root = "/", f = "/f.txt";
			StatWrapper st = new StatWrapper();
			assertEquals(0, fs.getattr(root, st));
			assertEquals(NodeType.DIRECTORY, st.type);
			assertEquals(0, fs.create(f, null, null));
			assertEquals(-ErrorCodes.EEXIST(), fs.create(f, null, null));
			assertEquals(6, fs.write(f, ByteBuffer.wrap("hello ".getBytes()), 6, 0, null));
			assertEquals(6, fs.write(f, ByteBuffer.wrap("world!".getBytes()), 6, 6, null));
			assertEquals(0, fs.getattr(f, st = new StatWrapper()));
			assertEquals(NodeType.FILE, st.type);
			assertEquals(12, st.size);
			assertEquals(0, fs.release(f, null));
			assertEquals("hello world!", Files.readString(dir.resolve("f.txt")));

			ByteBuffer buf = ByteBuffer.allocate(6);
			assertEquals(6, fs.read(f, buf, 6, 6, null));
			assertEquals("world!", new String(buf.array()));
			assertEquals(5, fs.read(f, buf = ByteBuffer.allocate(5), 5, 0, null));
			assertEquals("hello", new String(buf.array()));
			assertEquals(0, fs.read(f, ByteBuffer.allocate(5), 5, 12, null), "end of file");
			fs.release(f, null);
			assertEquals(5, fs.write(f, ByteBuffer.wrap("hello".getBytes()), 5, 0, null));
			assertEquals(0, fs.getattr(f, st = new StatWrapper()));
			assertEquals(12, st.size, "a write inside the file keeps its size");
			fs.release(f, null);

			assertEquals(0, fs.truncate(f, 5));
			assertEquals("hello", Files.readString(dir.resolve("f.txt")));
			DirectoryFiller filler = new DirectoryFiller();
			assertEquals(0, fs.readdir(root, filler));
			assertEquals("[f.txt]", filler.names.toString());
			assertEquals(-ErrorCodes.ENOTDIR(), fs.readdir(f, new DirectoryFiller()));

			assertEquals(0, fs.rename(f, "/g.txt"));
			assertEquals(-ErrorCodes.ENOENT(), fs.getattr(f, new StatWrapper()));
			assertEquals(-ErrorCodes.ENOENT(), fs.rename("/g.txt", "/none/g.txt"));
			assertEquals(0, fs.unlink("/g.txt"));
			assertFalse(Files.exists(dir.resolve("g.txt")));
			assertEquals(0, fs.mkdir("/d", null));
			assertTrue(Files.isDirectory(dir.resolve("d")));
			assertEquals(0, fs.rmdir("/d"));
			assertFalse(Files.exists(dir.resolve("d")));

			// a renamed folder takes its looked-up children along
			assertEquals(0, fs.mkdir("/d", null));
			assertEquals(0, fs.create("/d/x", null, null));
			assertEquals(0, fs.getattr("/d/x", new StatWrapper()));
			assertEquals(0, fs.rename("/d", "/e"));
			assertEquals(-ErrorCodes.ENOENT(), fs.getattr("/d/x", new StatWrapper()));
			assertEquals(0, fs.getattr("/e/x", new StatWrapper()));

			StatvfsWrapper vfs = new StatvfsWrapper();
			assertEquals(0, fs.statfs("/", vfs));
			assertEquals(1024000000000L, vfs.availBlocks * vfs.blockSize, "free space");
			assertEquals(1024000000000L, vfs.totalBlocks * vfs.blockSize, "total size");
			assertTrue(vfs.freeBlocks >= vfs.availBlocks);

			// Finder's .DS_Store files stay in memory and never reach the remote.
			assertEquals(0, fs.create("/.DS_Store", null, null));
			assertFalse(Files.exists(dir.resolve(".DS_Store")));
			assertNotNull(Common.getClient("memory:///", "", null).stat("/.DS_Store"));

			// threads reading one file share its client and stream, one read at a time
			byte[] data = new byte[1 << 20];
			new Random(3).nextBytes(data);
			Files.write(dir.resolve("f.bin"), data);
			CrushFuse fs2 = new CrushFuse(false, "file://" + dir + "/", "Home", "BraneVikDrive");
			Vector bad = new Vector();
			Thread[] readers = new Thread[8];
			for (int t = 0; t < readers.length; t++) {
				Random r = new Random(t);
				readers[t] = new Thread(() -> {
					for (int x = 0; x < 1500; x++) {
						int off = r.nextInt(256) * 4096;
						ByteBuffer b = ByteBuffer.allocate(4096);
						if (fs2.read("/f.bin", b, 4096, off, null) != 4096 || !ByteBuffer.wrap(data, off, 4096).equals(b.rewind()))
							bad.add(off);
					}
				});
				readers[t].start();
			}
			for (Thread t : readers)
				t.join();
			assertEquals("[]", bad.toString(), "reads that got other bytes");
			fs2.release("/f.bin", null);
			assertEquals(1, fs2.pool.size(), "one client served them all and went back");
		} finally {
			HTTPAuthenticator.userName = HTTPAuthenticator.userPass = HTTPAuthenticator.crushAuth = null;
		}
	}
}
