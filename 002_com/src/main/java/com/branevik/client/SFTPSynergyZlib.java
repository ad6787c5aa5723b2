package com.branevik.client;

import com.sshtools.common.ssh.components.ComponentFactory;
import com.sshtools.common.ssh.compression.SshCompression;
import com.sshtools.common.ssh.compression.SshCompressionFactory;
import com.sshtools.synergy.ssh.SshContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class SFTPSynergyZlib implements SshCompression {
	static final String ZLIB = "zlib";
	static final String ZLIB_OPENSSH = "zlib@openssh.com";
	/**
	 * The output buffer grows to at most MAX_INFLATED + 1 bytes, so a packet that inflates beyond
	 * this limit fills the buffer and is rejected.
	 */
	static final int MAX_INFLATED = 262144;
	static final int START_SIZE = 65536;
	final String name;
	final boolean delayed;
	final Session session;

	static class Session {
		volatile boolean logged_in = false;
	}

	Inflater inflater = null;
	Deflater deflater = null;
	byte[] out = null;

	SFTPSynergyZlib(String name, boolean delayed, Session session) {
		this.name = name;
		this.delayed = delayed;
		this.session = session;
	}

	public static void install(SshContext ctx) {
		// The replacement is on unless the property is exactly "false".
		if (System.getProperty("crushmft.ssh_client_zlib_fix", "true").equals("false")) return;
		replaceAll(ctx);
	}

	static void replaceAll(SshContext ctx) {
		SFTPSynergyZlib.Session session = new SFTPSynergyZlib.Session();
		replace(ctx.supportedCompressionsCS(), session);
		replace(ctx.supportedCompressionsSC(), session);
	}

	static void replace(ComponentFactory<SshCompression> compressions, SFTPSynergyZlib.Session session) {
		if (offered(compressions, ZLIB)) {
			// Added only for names the context already offers, so no algorithm is enabled that it
			// did not list; only the openssh variant is delayed.
			compressions.add(new SFTPSynergyZlib.Factory(ZLIB, false, session));
		}
		if (offered(compressions, ZLIB_OPENSSH)) {
			compressions.add(new SFTPSynergyZlib.Factory(ZLIB_OPENSSH, true, session));
		}
	}

	static boolean offered(ComponentFactory<SshCompression> compressions, String name) {
		if (!compressions.contains(name)) return false;
		String[] order = compressions.toArray();
		for (int x = 0; x < order.length; ++x) {
			if (order[x].equals(name)) return true;
		}
		return false;
	}

	public String getAlgorithm() {
		return name;
	}

	public boolean isDelayedUntilAuthenticated() {
		// The delayed variant waits until the shared flag is set by any compress or uncompress
		// call.
		return delayed && !session.logged_in;
	}

	public void init(int type, int level) {
		// Type 1 makes a deflater and type 0 an inflater; any other type leaves both null.
		if (type == 1) {
			deflater = new Deflater(level);
		} else if (type == 0) {
			inflater = new Inflater();
		}
	}

	public byte[] compress(byte[] data, int start, int len) throws IOException {
		if (delayed) session.logged_in = true;
		if (out == null) out = new byte[START_SIZE];

		deflater.setInput(data, start, len);
		int n = 0;
		while (true) {
			// SYNC_FLUSH emits all pending output, so each packet can be inflated on its own. If
			// deflate fills the buffer exactly, more output may remain, so the buffer doubles and
			// the loop continues. Example: 100000 bytes of output fill 65536, the buffer grows to
			// 131072, and the rest arrives with n below the length.
			n += deflater.deflate(out, n, out.length - n, Deflater.SYNC_FLUSH);
			if (n < out.length) break;
			out = Arrays.copyOf(out, out.length * 2);
		}

		// The copy keeps the returned packet apart from the reused buffer.
		return Arrays.copyOf(out, n);
	}

	public byte[] uncompress(byte[] data, int start, int len) throws IOException {
		if (delayed) session.logged_in = true;
		if (out == null) out = new byte[START_SIZE];

		inflater.setInput(data, start, len);
		int n = 0;
		try {
			while (true) {
				int got = inflater.inflate(out, n, out.length - n);
				n += got;
				// When the buffer is not full, a zero result means the input is used up, so the
				// loop stops.
				if (n != out.length) {
					if (got == 0) break;
					continue;
				}
				// The buffer grows 65536 → 131072 → 262144 → 262145; filling 262145 bytes passes
				// this check and throws.
				if (out.length > MAX_INFLATED) throw new IOException("Failed to uncompress: a packet larger than " + MAX_INFLATED + " bytes once inflated.");

				out = Arrays.copyOf(out, Math.min(MAX_INFLATED + 1, out.length * 2));
			}

			// A packet is accepted only if all input was consumed, no dictionary is needed and the
			// stream has not ended, because the stream must go on across packets.
			if (!inflater.needsDictionary() && !inflater.finished() && inflater.getRemaining() <= 0) return Arrays.copyOf(out, n);
			throw new IOException("Failed to uncompress: the zlib stream " + (inflater.needsDictionary() ? "asks for a dictionary" : inflater.finished() ? "ended" : "left " + inflater.getRemaining() + " bytes") + ".");
		} catch (DataFormatException e) {
			throw new IOException("Failed to uncompress.", e);
		}
	}

	static class Factory implements SshCompressionFactory<SFTPSynergyZlib> {
		final String name;
		final boolean delayed;
		final SFTPSynergyZlib.Session session;

		Factory(String name, boolean delayed, SFTPSynergyZlib.Session session) {
			this.name = name;
			this.delayed = delayed;
			this.session = session;
		}

		public SFTPSynergyZlib create() {
			return new SFTPSynergyZlib(name, delayed, session);
		}

		public String[] getKeys() {
			return new String[] { name };
		}
	}
}
