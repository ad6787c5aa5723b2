/*
 * Runs SmbClient against a real smbd. startSamba writes a private config, adds a user and waits
 * for the port; stopSamba ends the process tree and deletes the directory. The temporary
 * directory, process, port and credentials are static fields shared by every test. Tests that need
 * the server call server(), which skips them through assumeTrue when smbd was not found. Relay
 * sits between client and server in deadConnectionIsReaped so the test can cut the TCP links as a
 * network failure would.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SmbClient against a real SMB server: Debian's samba, started here on a free loopback port with
 * a private smb.conf (shares "share" and "other") and a test user in a private passdb. Skipped
 * when smbd is not installed.
 */
class SmbClientTest {
	/**
	 * Password for the test user; it is fed to smbpasswd and reused in creds.
	 */
	static final String PASSWORD = "Test-pass1";
	/**
	 * dir and smbd are set only after both programs are found; stopSamba checks them for null
	 * before cleaning up.
	 */
	static Path dir;
	static Process smbd;
	static int port;
	static SmbCredentials creds;

	@BeforeAll
	static void startSamba() throws Exception {
		String smbdPath = which("smbd"), smbpasswd = which("smbpasswd");
		// Returning here leaves smbd null, so server() skips every test that needs the server.
		if (smbdPath == null || smbpasswd == null) return;
		dir = Files.createTempDirectory("smbtest");
		// Directories the config points at, plus the roots of the two shares.
		for (String d : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc", "share", "other" })
			Files.createDirectories(dir.resolve(d));
		// The OS picks a free loopback port; the probe socket is closed so smbd can bind that
		// port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String d = dir.toString();
		Path conf = dir.resolve("smb.conf");
		Files.writeString(conf, "[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
				+ "disable netbios = yes\nserver role = standalone server\nmap to guest = never\n"
				+ "passdb backend = tdbsam:" + d + "/private/passdb.tdb\nprivate dir = " + d + "/private\n"
				+ "lock directory = " + d + "/lock\nstate directory = " + d + "/state\ncache directory = " + d + "/cache\n"
				+ "pid directory = " + d + "/pid\nncalrpc dir = " + d + "/ncalrpc\nlog file = " + d + "/log\n"
				+ "load printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n"
				+ "[share]\npath = " + d + "/share\nread only = no\n[other]\npath = " + d + "/other\nread only = no\n");
		// The account running the JVM becomes the test user in the private password database.
		String user = System.getProperty("user.name");
		// With -s, smbpasswd reads the password from standard input, once and then again to
		// confirm, which the writes below supply. Its output goes to a file so a failure can show
		// it.
		Process p = new ProcessBuilder(smbpasswd, "-c", conf.toString(), "-s", "-a", user).redirectErrorStream(true)
				.redirectOutput(dir.resolve("smbpasswd.out").toFile()).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
		}
		// Allows 20 seconds; the assertion message carries smbpasswd's output.
		assertTrue(p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0, "smbpasswd: " + read("smbpasswd.out"));
		creds = new SmbCredentials(user, PASSWORD, "WORKGROUP");
		File out = dir.resolve("smbd.out").toFile();
		// its own session: smbd signals its whole process group when it stops
		smbd = new ProcessBuilder("setsid", smbdPath, "-s", conf.toString(), "--foreground", "--no-process-group")
				.redirectErrorStream(true).redirectOutput(out).start();
		// Tries the port every 100 ms for up to 20 seconds. If smbd exits or the time runs out,
		// the test fails with smbd's output and its log.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
				break;
			} catch (IOException e) {
				assertTrue(smbd.isAlive() && System.nanoTime() < end, "smbd did not start: " + read("smbd.out") + read("log"));
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopSamba() throws Exception {
		if (smbd != null) {
			// Children are listed before destroy, because once smbd has exited they can no longer
			// be reached through it.
			List<ProcessHandle> children = smbd.descendants().toList();
			smbd.destroy();
			smbd.waitFor(10, TimeUnit.SECONDS);
			children.forEach(ProcessHandle::destroy);
		}
		if (dir != null)
			try (var files = Files.walk(dir)) {
				// Reverse order deletes entries before the directories that hold them.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}

	/**
	 * /usr/sbin and /usr/bin are searched after PATH so the programs are found even when those
	 * directories are missing from it; empty entries are skipped.
	 */
	static String which(String name) {
		for (String d : (System.getenv("PATH") + ":/usr/sbin:/usr/bin").split(":"))
			if (!d.isEmpty() && Files.isExecutable(Path.of(d, name)))
				return Path.of(d, name).toString();
		return null;
	}

	/**
	 * Returns an empty string when the file is missing, so failure messages can include output
	 * that may not exist yet.
	 */
	static String read(String name) {
		try {
			return Files.readString(dir.resolve(name));
		} catch (IOException e) {
			return "";
		}
	}

	static String server() {
		// Skips the calling test when startSamba found no smbd.
		assumeTrue(smbd != null, "smbd is not installed");
		return "127.0.0.1:" + port;
	}

	@Test
	void openShareByHostPortAndUncGivesIndependentShares() throws Exception {
		String server = server();
		try (SmbClient client = new SmbClient()) {
			SmbDiskShare a = client.openShare(server, "share", creds);
			SmbDiskShare b = client.openShare("\\\\" + server + "\\other", creds);
			assertTrue(a.isConnected() && b.isConnected());
			// Each share holds its own connection, so two opens count two.
			assertEquals(2, client.openConnections());
			a.close();
			assertFalse(a.isConnected());
			assertTrue(b.isConnected());
			assertEquals(1, client.openConnections(), "closing a share frees its connection");
		}
	}

	@Test
	void closeShutsEverything() throws Exception {
		String server = server();
		SmbClient client = new SmbClient();
		SmbDiskShare a = client.openShare(server, "share", creds);
		// connect opens a connection with no share; close must end it as well.
		SmbConnection bare = client.connect(server);
		client.close();
		assertFalse(a.isConnected() || bare.isConnected() || client.isOpen());
		assertEquals(0, client.openConnections());
		// A closed client refuses new shares, and a second close must not throw.
		assertThrows(SmbException.class, () -> client.openShare(server, "share", creds));
		client.close();
	}

	@Test
	void wrongPasswordAndUnknownShareFail() throws Exception {
		String server = server();
		try (SmbClient client = new SmbClient()) {
			SmbException e = assertThrows(SmbException.class,
					() -> client.openShare(server, "share", new SmbCredentials(creds.user(), "wrong", "WORKGROUP")));
			assertTrue(e.getMessage().contains("LOGON_FAILURE"), e.getMessage());
			e = assertThrows(SmbException.class, () -> client.openShare(server, "nosuchshare", creds));
			assertTrue(e.getMessage().contains("BAD_NETWORK_NAME"), e.getMessage());
			// Failed opens must leave no connection behind.
			assertEquals(0, client.openConnections());
		}
	}

	@Test
	void deadConnectionIsReaped() throws Exception {
		String server = server();
		try (Relay relay = new Relay(port); SmbClient client = new SmbClient()) {
			// One share goes through the relay while a bare connection goes straight to the
			// server, so only the relayed link is cut.
			SmbDiskShare viaRelay = client.openShare("127.0.0.1:" + relay.server.getLocalPort(), "share", creds);
			SmbConnection bare = client.connect(server);
			relay.cut();
			// Waits up to 100 × 50 ms = 5 s for the client to notice that the link is gone.
			for (int i = 0; i < 100 && viaRelay.isConnected(); i++)
				Thread.sleep(50);
			assertFalse(viaRelay.isConnected());
			// The dead connection still counts until the next open reaps it.
			assertEquals(2, client.openConnections());
			SmbDiskShare other = client.openShare(server, "other", creds);
			// The open adds one connection and reaps the dead one, so the count stays at 2.
			assertEquals(2, client.openConnections(), "the dead connection was reaped");
			assertTrue(bare.isConnected() && other.isConnected());
		}
	}

	@Test
	void hostAndPortRules() {
		// A bracketed IPv6 host can carry a port, while a bare IPv6 literal is taken as host only
		// with the default port. Spaces are trimmed, port 0 is refused, and a slash-separated
		// server/share is not accepted.
		assertEquals("::1", SmbClient.hostPart("[::1]:1445"));
		assertEquals(1445, SmbClient.portPart("[::1]:1445", 445));
		assertEquals("fe80::1", SmbClient.hostPart("fe80::1"));
		assertEquals(445, SmbClient.portPart("fe80::1", 445));
		assertEquals("server", SmbClient.hostPart(" server:99 "));
		assertThrows(IllegalArgumentException.class, () -> SmbClient.portPart("server:0", 445));
		assertThrows(IllegalArgumentException.class, () -> new SmbClient().openShare("server/share", creds));
	}

	/** A loopback TCP relay to the server whose links the test can cut, as a failed network would. */
	static final class Relay implements Closeable {
		/**
		 * Listens on any free loopback port with a backlog of 50.
		 */
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Copy-on-write, because the accept thread adds sockets while cut may be iterating over
		 * them.
		 */
		final List<Socket> sockets = new CopyOnWriteArrayList<>();

		Relay(int target) throws IOException {
			start(() -> {
				while (true) {
					// Each accepted client gets a fresh socket to the target; the two threads
					// below each copy one direction.
					Socket a = server.accept(), b = new Socket(InetAddress.getLoopbackAddress(), target);
					sockets.addAll(List.of(a, b));
					start(() -> a.getInputStream().transferTo(b.getOutputStream()));
					start(() -> b.getInputStream().transferTo(a.getOutputStream()));
				}
			});
		}

		interface Job {
			void run() throws IOException;
		}

		/**
		 * Daemon threads do not keep the JVM alive. An IOException, as after cut, ends the job
		 * silently.
		 */
		static void start(Job job) {
			Thread t = new Thread(() -> {
				try {
					job.run();
				} catch (IOException e) {
					// the link was cut
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/**
		 * Closing both ends of every link makes the copy threads fail, and the client sees its
		 * connection drop.
		 */
		void cut() {
			for (Socket s : sockets)
				try {
					s.close();
				} catch (IOException e) {
				}
		}

		@Override
		public void close() throws IOException {
			// Closing the listener first makes accept throw, which ends the accept thread before
			// cut closes the links.
			server.close();
			cut();
		}
	}
}
