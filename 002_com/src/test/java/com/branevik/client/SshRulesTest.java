/*
 * Checks, without a server: that SshHybridKex's two halves agree and refuse malformed input; that
 * SFTPSynergyZlib streams packets beyond 64 KiB up to MAX_INFLATED; that SshHello finds the
 * identification line when fed in pieces; and how SFTPSynergyLog formats messages.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.client.SshClientContext;
import com.sshtools.client.SshKeyExchangeClient;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The rules the SSH jobs rest on: the hybrid exchange's checks, the zlib limit, the hello parser, the logger. */
public class SshRulesTest {
	@Test
	void hybridKexChecks() throws Exception {
		// availableNames keeps every listed name, so each one runs on this JVM.
		assertArrayEquals(SshHybridKex.NAMES, SshHybridKex.availableNames(SshHybridKex.NAMES));
		// An unknown name gives null rather than throwing.
		assertNull(SshHybridKex.of("mlkem512x25519-sha256", null));
		for (String name : SshHybridKex.NAMES) {
			SshHybridKex c = SshHybridKex.of(name, null), s = SshHybridKex.of(name, null);
			byte[] c_init = c.clientInit();
			byte[][] reply = s.serverReply(c_init);
			// The secret the client derives from the server reply equals the server's own secret.
			assertArrayEquals(reply[1], c.clientFinish(reply[0]), name);
			byte[] h = c.exchangeHash("SSH-2.0-C", "SSH-2.0-S", new byte[1], new byte[2], new byte[3], c_init, reply[0], reply[1]);
			assertArrayEquals(h, s.exchangeHash("SSH-2.0-C", "SSH-2.0-S", new byte[1], new byte[2], new byte[3], c_init, reply[0], reply[1]), name);
			// Changing only the host key input, from 3 bytes to 4, changes the hash.
			assertFalse(java.util.Arrays.equals(h, s.exchangeHash("SSH-2.0-C", "SSH-2.0-S", new byte[1], new byte[2], new byte[4], c_init, reply[0], reply[1])), name);
			// an encapsulation key with a coefficient of q or more, and replies of the wrong length, are refused
			byte[] bad = c_init.clone();
			// The first byte and the low four bits of the second become all ones, so the first
			// 12-bit value read is 4095.
			bad[0] = (byte) 0xff;
			bad[1] |= 0x0f;
			assertThrows(GeneralSecurityException.class, () -> s.serverReply(bad), name);
			assertThrows(GeneralSecurityException.class, () -> s.serverReply(java.util.Arrays.copyOf(c_init, c_init.length - 1)), name);
			assertThrows(GeneralSecurityException.class, () -> c.clientFinish(java.util.Arrays.copyOf(reply[0], reply[0].length + 1)), name);
			// A fresh instance that never called clientInit cannot finish.
			assertThrows(GeneralSecurityException.class, () -> SshHybridKex.of(name, null).clientFinish(reply[0]), name);
		}
		// the client takes S_REPLY only after it has sent C_INIT, and leaves other messages alone
		SshKeyExchangeClient k = new SshHybridKexClient.Factory(SshHybridKex.MLKEM768_X25519).create();
		// Message 20 is not the hybrid reply, so it is refused with false. Message 31 before any
		// clientInit throws instead.
		assertFalse(k.processMessage(new byte[] { 20 }));
		assertThrows(SshException.class, () -> k.processMessage(new byte[] { 31, 0, 0, 0, 0 }));
	}

	@Test
	void zlibCarriesBigPacketsUpTo256KiB() throws Exception {
		SFTPSynergyBC.init();
		SshClientContext ctx = new SshClientContext();
		SFTPSynergyZlib.install(ctx);
		// "zlib" compresses from the start, while the @ variant is marked delayed. "none" stays
		// the library's own.
		assertFalse(((SFTPSynergyZlib) ctx.supportedCompressionsSC().getInstance("zlib")).delayed);
		assertTrue(((SFTPSynergyZlib) ctx.supportedCompressionsCS().getInstance("zlib@openssh.com")).delayed);
		assertFalse(ctx.supportedCompressionsCS().getInstance("none") instanceof SFTPSynergyZlib);

		SFTPSynergyZlib.Session session = new SFTPSynergyZlib.Session();
		// out and in share one Session and are initialised in opposite modes. Their state carries
		// over from packet to packet, so the order of calls below matters.
		SFTPSynergyZlib out = new SFTPSynergyZlib("zlib", false, session), in = new SFTPSynergyZlib("zlib", false, session);
		out.init(1, 6);
		in.init(0, 6);
		byte[] noise = new byte[200000];
		new Random(1).nextBytes(noise);
		// packets of one stream: incompressible (more than 64 KiB each way), then small, then past the limit
		byte[] c1 = out.compress(noise, 0, noise.length);
		assertTrue(c1.length > 65536);
		assertArrayEquals(noise, in.uncompress(c1, 0, c1.length));
		byte[] c2 = out.compress("abc".getBytes(), 0, 3);
		assertArrayEquals("abc".getBytes(), in.uncompress(c2, 0, c2.length));
		// MAX_INFLATED + 1 zero bytes compress to very little but inflate past the limit, so
		// uncompress throws.
		byte[] z = out.compress(new byte[SFTPSynergyZlib.MAX_INFLATED + 1], 0, SFTPSynergyZlib.MAX_INFLATED + 1);
		assertThrows(IOException.class, () -> in.uncompress(z, 0, z.length));
	}

	@Test
	void helloFindsTheIdentificationAfterBanners() {
		SshHello h = new SshHello(true);
		// Offset 2 skips "x ", so the banner starts at Welcome. feed returns false until an
		// identification line is complete.
		assertFalse(h.feed("x Welcome\r\nSSH-2.".getBytes(), 2, 15));
		// These 26 bytes are the rest of the line, its CRLF and four more bytes that are not part
		// of the line.
		assertTrue(h.feed("0-OpenSSH_9.2 Debian\r\n\0\0\0\1".getBytes(), 0, 26));
		assertEquals("SSH-2.0-OpenSSH_9.2 Debian", h.line);
		assertEquals("Welcome\r\n", h.banner);
		SshHello endless = new SshHello(true);
		// MAX + 1 bytes with no newline make feed give up: it returns true and line stays null.
		assertTrue(endless.feed(new byte[SshHello.MAX + 1], 0, SshHello.MAX + 1));
		assertNull(endless.line);
	}

	@Test
	void logKeepsInfoOnForTheRelay() {
		SFTPSynergyBC.init();
		assertTrue(Log.getDefaultContext() instanceof SFTPSynergyLog);
		assertTrue(Log.isInfoEnabled());
		// Placeholders are filled in order, and one left without an argument stays as {}.
		assertEquals("Transport error 127.0.0.1 Connection reset {}", SFTPSynergyLog.format("Transport error {} {} {}", "127.0.0.1", "Connection reset"));
	}
}
