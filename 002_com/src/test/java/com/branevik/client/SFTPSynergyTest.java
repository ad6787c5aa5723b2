/*
 * Starts one SSH server on loopback for the whole class and drives it with clients built through
 * context(), the same way the program builds them. The server runs its own server half of each
 * hybrid exchange, holds two composite host keys and one password user, and serves an NIO file
 * system rooted in a temporary folder. One test pairs each hybrid exchange name with a host key
 * type, one pulls a large file over SFTP with zlib so that a packet inflates past 64 KiB, and one
 * routes connections through SFTPSynergyRelay. The server, the keys and largest_packet are static
 * and shared, so start() must run before any test.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.common.files.direct.NioFileFactory;
import com.sshtools.common.policy.FileSystemPolicy;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPrivateKey;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.jce.SshMldsa44Ed25519PrivateKey;
import com.sshtools.common.ssh.components.jce.SshMldsa87P384PrivateKey;
import com.sshtools.common.ssh.compression.SshCompressionFactory;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.zlib.ZLibCompression;
import com.sshtools.server.InMemoryPasswordAuthenticator;
import com.sshtools.server.SshServer;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.components.SshKeyExchangeServer;
import com.sshtools.server.components.SshKeyExchangeServerFactory;
import com.sshtools.synergy.ssh.SshTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Maverick SshServer on 127.0.0.1 (OS port) and a client set up as the program does: SFTPSynergyBC.init,
 * SshHybridKexClient.install, SFTPSynergyZlib.install. The server half of the hybrid exchange is below.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class SFTPSynergyTest {
	/**
	 * Static so that the one server built in start() can root every connection here;
	 * sftpWithZlibPast64KiB writes big.txt into it.
	 */
	@TempDir
	static Path home;
	static SshServer server;
	/**
	 * The server offers both host key pairs, and each test passes the matching public key as the
	 * one its client should accept.
	 */
	static SshKeyPair k44, k87;
	/** the largest payload the server compressed, so the test knows a packet inflated past 64 KiB */
	static volatile int largest_packet = 0;

	@BeforeAll
	static void start() throws Exception {
		// init runs before the key pairs are generated, so the composite key types are set up
		// before they are first used.
		SFTPSynergyBC.init();
		k44 = SshMldsa44Ed25519PrivateKey.generateKeyPair();
		k87 = SshMldsa87P384PrivateKey.generateKeyPair();
		// Port 0 lets the OS pick a free port, and the tests read it back with getPort().
		server = new SshServer(InetAddress.getByName("127.0.0.1"), 0) {
			public void configure(SshServerContext ctx, SocketChannel ch) throws IOException, SshException {
				super.configure(ctx, ch);
				// Each name in SshHybridKex.NAMES gets its own ServerKexFactory, so a client can
				// negotiate any of them.
				for (String n : SshHybridKex.NAMES) ctx.supportedKeyExchanges().add(new ServerKexFactory(n));
				// Only the server-to-client direction gets this zlib. Its compressor records each
				// input length before compressing, and sftpWithZlibPast64KiB checks that record
				// against 65536.
				ctx.supportedCompressionsSC().add(new SshCompressionFactory<ZLibCompression>() {
					public ZLibCompression create() {
						return new ZLibCompression() {
							public byte[] compress(byte[] data, int start, int len) throws IOException {
								// Server threads write this value and the test thread reads it
								// later, which is why the field is volatile.
								largest_packet = Math.max(largest_packet, len);
								return super.compress(data, start, len);
							}
						};
					}

					public String[] getKeys() {
						return new String[] { "zlib" };
					}
				});
			}
		};
		server.addHostKeys(k44, k87);
		server.addAuthenticator(new InMemoryPasswordAuthenticator().addUser("user", "pw".toCharArray()));
		// Each connection gets a new file factory that is rooted at the shared home folder.
		server.setFileFactory(c -> NioFileFactory.NioFileFactoryBuilder.create().withHome(home).build());
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** The client context as the program builds it, offering `kex` first, with zlib and a host key check. */
	static SshClientContext context(String kex, String host_key, SshPublicKey expected) throws Exception {
		SFTPSynergyBC.init();
		SshClientContext ctx = new SshClientContext();
		// Only kex is passed, so the name this context puts first is exactly the exchange the test
		// then asserts.
		SshHybridKexClient.install(ctx, new String[] { kex });
		SFTPSynergyZlib.install(ctx);
		// Chooses which of the server's two host keys is used for the exchange signature.
		ctx.setPreferredPublicKey(host_key);
		// The check accepts only a key equal to expected. A mismatch makes the connect fail, as
		// the last assertion of hybridKexWithCompositeHostKeys relies on.
		ctx.setHostKeyVerification((host, key) -> key.equals(expected));
		return ctx;
	}

	static SshClient connect(int port, SshClientContext ctx) throws Exception {
		// Logs in as the user and password that start() added to the server.
		return new SshClient("127.0.0.1", port, "user", "pw".toCharArray(), ctx);
	}

	@Test
	void hybridKexWithCompositeHostKeys() throws Exception {
		// keys is indexed in step with SshHybridKex.NAMES: the first name uses k44 and the next
		// two use k87. keys must therefore hold at least as many entries as NAMES.
		SshKeyPair[] keys = { k44, k87, k87 };
		for (int x = 0; x < SshHybridKex.NAMES.length; x++) {
			// The key's algorithm name serves both as the preferred host key and as the expected
			// getHostKeyInUse value.
			String host_key = keys[x].getPublicKey().getAlgorithm();
			try (SshClient c = connect(server.getPort(), context(SshHybridKex.NAMES[x], host_key, keys[x].getPublicKey()))) {
				assertEquals(SshHybridKex.NAMES[x], c.getConnection().getKeyExchangeInUse());
				assertEquals(host_key, c.getConnection().getHostKeyInUse());
				assertTrue(c.isAuthenticated());
			}
		}
		// a host key other than the one expected is refused
		SshClientContext ctx = context(SshHybridKex.MLKEM768_X25519, "ssh-mldsa44-ed25519", SshMldsa44Ed25519PrivateKey.generateKeyPair().getPublicKey());
		// close sits inside the lambda so that a connection which did open is not left open. Any
		// exception counts, whether it comes from the handshake or from close.
		assertThrows(Exception.class, () -> connect(server.getPort(), ctx).close());
	}

	@Test
	void sftpWithZlibPast64KiB() throws Exception {
		StringBuffer sb = new StringBuffer();
		// Builds about 700,000 characters of repetitive text, which zlib shrinks a great deal, so
		// a single SFTP read can carry a large payload.
		for (int x = 0; sb.length() < 700000; x++) sb.append("line ").append(x).append(" of a file that compresses well\n");
		byte[] data = sb.toString().getBytes("UTF-8");
		Files.write(home.resolve("big.txt"), data);

		SshClientContext ctx = context(SshHybridKex.MLKEM768_X25519, "ssh-mldsa44-ed25519", k44.getPublicKey());
		// zlib is preferred in both directions. The server only records sizes on server to client,
		// so that is the direction asserted below.
		ctx.setPreferredCompressionSC("zlib");
		ctx.setPreferredCompressionCS("zlib");
		// the engine's buffers hold 68 KiB a packet, so this takes SFTP reads just past 64 KiB
		ctx.getPolicy(FileSystemPolicy.class).setSftpMaxPacketSize(68000);
		try (SshClient c = connect(server.getPort(), ctx)) {
			assertEquals("zlib", c.getConnection().getCompressionInUseSC());
			try (SftpClient sftp = new SftpClient(c)) {
				// A block size of 67000 asks the server for reads larger than 65536 but still
				// inside the 68000-byte SFTP packet limit set above.
				sftp.setBlockSize(67000);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				sftp.get("big.txt", out);
				assertArrayEquals(data, out.toByteArray());
			}
		}
		// largest_packet is static and never reset, so compression from earlier tests counts too.
		// This test's 67000-byte reads are what push it past 65536.
		assertTrue(largest_packet > 65536, "largest packet " + largest_packet);
	}

	@Test
	void relayCountsAndNamesBothSides() throws Exception {
		// The relay takes a socket already connected to the server, and listens on its own port
		// for the client.
		SFTPSynergyRelay relay = new SFTPSynergyRelay(new Socket("127.0.0.1", server.getPort()));
		SshClient c = connect(relay.getPort(), context(SshHybridKex.MLKEM768_NISTP256, "ssh-mldsa44-ed25519", k44.getPublicKey()));
		assertTrue(c.isAuthenticated());
		// of() finds the relay from the client's connection, which shows the connection is tied to
		// this relay.
		assertSame(relay, SFTPSynergyRelay.of(c.getConnection()));
		assertTrue(relay.bytes_in > 0 && relay.bytes_out > 0);
		// The identification line the relay parsed in each direction matches what each side
		// reports, after trimming the line end.
		assertEquals(c.getConnection().getRemoteIdentification().trim(), relay.from_server.line);
		assertEquals(c.getConnection().getLocalIdentification().trim(), relay.from_client.line);
		c.close();
		// who ends first: a client that hangs up, and a server that refuses an SSH-1 client
		assertEquals("client", closedFirst("SSH-2.0-Probe\r\n", true));
		assertEquals("server", closedFirst("SSH-1.5-Old\r\n", false));
	}

	/**
	 * Sends hello through a new relay and reads the server's identification up to the first
	 * newline. It then closes the socket if asked and polls closed_first every 25 ms, for up to
	 * 200 × 25 ms = 5 s. It returns null if nothing was recorded by then.
	 */
	static String closedFirst(String hello, boolean hang_up) throws Exception {
		SFTPSynergyRelay relay = new SFTPSynergyRelay(new Socket("127.0.0.1", server.getPort()));
		try (Socket s = new Socket("127.0.0.1", relay.getPort())) {
			s.getOutputStream().write(hello.getBytes("UTF-8"));
			// b starts at 0 so the loop runs at least once. It stops at '\n' or at -1, which marks
			// end of stream.
			for (int b = 0; b != '\n' && b >= 0;) b = s.getInputStream().read();
			// The client has read the server's line by now, so it has already passed through the
			// relay.
			assertTrue(relay.from_server.line.startsWith("SSH-2.0-"));
			if (hang_up) s.close();
			for (int x = 0; x < 200 && relay.closed_first == null; x++) Thread.sleep(25);
			return relay.closed_first;
		}
	}

	/** The server half of the hybrid exchange: takes C_INIT (30), answers S_REPLY (31) signed with the host key. */
	static class ServerKex extends SshKeyExchangeServer {
		final String name;

		ServerKex(String name) {
			// MLKEM1024_NISTP384 hashes with SHA-384; every other name hashes with SHA-256.
			super(name.equals(SshHybridKex.MLKEM1024_NISTP384) ? "SHA-384" : "SHA-256", SecurityLevel.PARANOID, 6000);
			this.name = name;
		}

		public String getAlgorithm() {
			return name;
		}

		public String getProvider() {
			return "JCE";
		}

		public void test() {
		}

		/**
		 * Only stores the handshake inputs. The exchange itself happens in processMessage once the
		 * client's init arrives.
		 */
		public void init(SshTransport<SshServerContext> transport, String clientId, String serverId, byte[] clientKexInit, byte[] serverKexInit, SshPrivateKey prvkey, SshPublicKey pubkey, boolean firstPacketFollows, boolean useFirstPacket) throws IOException, SshException {
			this.transport = transport;
			this.clientId = clientId;
			this.serverId = serverId;
			this.clientKexInit = clientKexInit;
			this.serverKexInit = serverKexInit;
			this.prvkey = prvkey;
			this.pubkey = pubkey;
			// The encoded host key is sent in the reply and also fed into the exchange hash.
			this.hostKey = pubkey.getEncoded();
		}

		public boolean processMessage(byte[] msg) throws SshException, IOException {
			// Any other message type is refused with false, so the transport can handle it
			// elsewhere.
			if (msg[0] != SshHybridKexClient.SSH_MSG_KEX_HYBRID_INIT) return false;
			try (ByteArrayReader r = new ByteArrayReader(msg, 1, msg.length - 1); ByteArrayWriter w = new ByteArrayWriter(); ByteArrayWriter sig = new ByteArrayWriter()) {
				byte[] c_init = r.readBinaryString();
				// A fresh SshHybridKex for each message, created with the same null second
				// argument that SshRulesTest uses.
				SshHybridKex kex = SshHybridKex.of(name, null);
				byte[][] reply = kex.serverReply(c_init);
				// reply[1] is the shared secret, which the client derives with
				// clientFinish(reply[0]). It is kept as a BigInteger for the transport.
				secret = new BigInteger(reply[1]);
				// The client must hash the same inputs in the same order: both identifications,
				// both KEXINIT payloads, the host key, the client init, the server reply and the
				// secret.
				exchangeHash = kex.exchangeHash(clientId, serverId, clientKexInit, serverKexInit, hostKey, c_init, reply[0], reply[1]);
				signature = prvkey.sign(exchangeHash, pubkey.getSigningAlgorithm());
				// The signature blob holds the signing algorithm name followed by the raw
				// signature.
				sig.writeString(pubkey.getSigningAlgorithm());
				sig.writeBinaryString(signature);
				// The reply holds the message byte, the host key blob, the server reply and the
				// signature blob, in that order.
				w.write(SshHybridKexClient.SSH_MSG_KEX_HYBRID_REPLY);
				w.writeBinaryString(hostKey);
				w.writeBinaryString(reply[0]);
				w.writeBinaryString(sig.toByteArray());
				final byte[] out = w.toByteArray();
				// The message is already fully built, so writing it just copies the bytes into the
				// buffer.
				transport.postMessage(new com.sshtools.common.sshd.SshMessage() {
					public boolean writeMessageIntoBuffer(ByteBuffer buf) {
						buf.put(out);
						return true;
					}

					public void messageSent(Long sequenceNo) {
					}
				}, true);
			} catch (java.security.GeneralSecurityException e) {
				throw new SshException(e);
			}
			// NEWKEYS is sent only after the reply has been posted without a security exception.
			transport.sendNewKeys();
			return true;
		}
	}

	static class ServerKexFactory implements SshKeyExchangeServerFactory<ServerKex> {
		final String name;

		ServerKexFactory(String name) {
			this.name = name;
		}

		public ServerKex create() {
			return new ServerKex(name);
		}

		public String[] getKeys() {
			return new String[] { name };
		}
	}
}
