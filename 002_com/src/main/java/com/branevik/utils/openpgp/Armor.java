/*
 * OpenPGP ASCII armor (RFC 9580 6.2): finds and decodes armored blocks in text, checking the
 * CRC-24 line when there is one, and encodes data into a block. Blocks walks the blocks of a
 * text one at a time; reading it gives the current block's data and ends at its END line.
 */
package com.branevik.utils.openpgp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Armor {

	private Armor() {
	}

	/** Damaged armor: bad characters, a bad checksum or a broken frame. */
	public static final class InvalidArmor extends PgpException {
		private static final long serialVersionUID = 1L;

		InvalidArmor(String message) {
			super(1, message);
		}
	}

	/** Whether the first octets are text rather than binary OpenPGP data, whose first octet always
	 *  has its high bit set. A UTF-8 byte order mark is passed over. */
	public static boolean isText(byte[] head, int n) {
		int i = n >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf ? 3 : 0;
		return n > i && (head[i] & 0x80) == 0;
	}

	/** The key text without a leading UTF-8 byte order mark. */
	public static InputStream keyText(InputStream in) throws IOException {
		PushbackInputStream p = new PushbackInputStream(in, 3);
		byte[] b = p.readNBytes(3);
		if (b.length < 3 || (b[0] & 0xff) != 0xef || (b[1] & 0xff) != 0xbb || (b[2] & 0xff) != 0xbf) p.unread(b);
		return p;
	}

	/** The type named by the first BEGIN line ("PGP MESSAGE"...), or null; the stream is left where it was. */
	public static String peekType(BufferedInputStream in) throws IOException {
		in.mark(1 << 16);
		try {
			for (String l; (l = line(in)) != null;)
				if (begin(l) != null) return begin(l);
			return null;
		} finally {
			in.reset();
		}
	}

	/** The data of the first armored block. */
	public static InputStream decode(InputStream in) throws IOException {
		Blocks b = new Blocks(in, true);
		if (!b.nextBlock()) throw new InvalidArmor("no armored data found");
		return b;
	}

	/** The data of every armored block, one after the other. */
	public static InputStream decodeAll(InputStream in) {
		Blocks b = new Blocks(in, true);
		return new InputStream() {
			private boolean open;

			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			public int read(byte[] buf, int off, int len) throws IOException {
				if (len == 0) return 0;
				for (;;) {
					if (!open && !(open = b.nextBlock())) return -1;
					int n = b.read(buf, off, len);
					if (n >= 0) return n;
					open = false;
				}
			}
		};
	}

	/** The blocks of a text, which ends at the first text after a block that is not another block. */
	public static Blocks decodeEach(InputStream in) {
		return new Blocks(in, false);
	}

	/** The blocks of a text, text between them passed over, to its end. */
	public static Blocks decodeEachToEnd(InputStream in) {
		return new Blocks(in, true);
	}

	public static final class Blocks extends InputStream {
		private final InputStream in;
		private final boolean toEnd;
		private boolean inBlock, seen;
		private byte[] data = new byte[0];
		private int pos;
		private final StringBuilder pending = new StringBuilder();
		private int crc = 0xb704ce;

		Blocks(InputStream in, boolean toEnd) {
			this.in = in;
			this.toEnd = toEnd;
		}

		/** Moves to the next block (past the rest of the current one); false when there is none. */
		public boolean nextBlock() throws IOException {
			while (inBlock) skip(Long.MAX_VALUE);
			for (String l; (l = line(in)) != null;) {
				if (begin(l) != null) {
					headers();
					inBlock = seen = true;
					crc = 0xb704ce;
					return true;
				}
				if (seen && !toEnd && !l.isBlank()) return false;
			}
			return false;
		}

		/** Skips the header lines: up to a blank line, or up to the first line that is no header. */
		private void headers() throws IOException {
			for (String l; (l = line(in)) != null;) {
				if (l.isBlank()) return;
				if (l.indexOf(':') < 0) {
					data(l);
					return;
				}
			}
			throw new EOFException("unexpected end of file in armored stream.");
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			while (pos == data.length) {
				if (!inBlock) return -1;
				String l = line(in);
				if (l == null) throw new EOFException("unexpected end of file in armored stream.");
				if (l.startsWith("-----")) {
					if (!l.startsWith("-----END ")) throw new InvalidArmor("invalid armor: " + l);
					end(-1);
				} else if (l.startsWith("=") && pending.length() % 4 == 0) {
					byte[] c = base64(l.substring(1));
					if (c.length != 3) throw new InvalidArmor("invalid armor checksum line");
					end((c[0] & 0xff) << 16 | (c[1] & 0xff) << 8 | c[2] & 0xff);
				} else data(l);
			}
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n;
		}

		/** Decodes a line of base64, keeping back the characters past the last whole group of four. */
		private void data(String l) throws InvalidArmor {
			pending.append(l.replaceAll("\\s", ""));
			int whole = pending.length() & ~3;
			data = base64(pending.substring(0, whole));
			pending.delete(0, whole);
			pos = 0;
			for (byte x : data) crc = crc24(crc, x);
		}

		/** The block's end: the checksum (-1 when there is none) must match, and END must follow it. */
		private void end(int sum) throws IOException {
			if (pending.length() > 0) throw new InvalidArmor("invalid armor: the base64 data is cut short");
			if (sum >= 0) {
				if (sum != (crc & 0xffffff)) throw new InvalidArmor("invalid armor: checksum mismatch");
				String l;
				do l = line(in); while (l != null && l.isBlank());
				if (l == null) throw new EOFException("unexpected end of file in armored stream.");
				if (!l.startsWith("-----END ")) throw new InvalidArmor("invalid armor: " + l);
			}
			inBlock = false;
		}
	}

	private static byte[] base64(String s) throws InvalidArmor {
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new InvalidArmor("invalid armor: " + e.getMessage());
		}
	}

	private static int crc24(int crc, byte b) {
		crc ^= (b & 0xff) << 16;
		for (int i = 0; i < 8; i++) {
			crc <<= 1;
			if ((crc & 0x1000000) != 0) crc ^= 0x1864cfb;
		}
		return crc;
	}

	/** "TYPE" of a "-----BEGIN TYPE-----" line, else null. */
	private static String begin(String l) {
		l = l.trim();
		return l.startsWith("-----BEGIN ") && l.endsWith("-----") && l.length() > 16 ? l.substring(11, l.length() - 5) : null;
	}

	/** One line without its line end, or null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') b.write(c);
		if (c < 0 && b.size() == 0) return null;
		String s = b.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** The header lines of a block written by this code: a Version line when there is a version. */
	public static String[] headers(String version) {
		return version == null || version.isEmpty() ? new String[0] : new String[] { "Version: " + version };
	}

	public static String armor(byte[] data, String type, String version) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (OutputStream o = encode(b, type, headers(version))) {
			o.write(data);
		}
		return b.toString(StandardCharsets.US_ASCII);
	}

	/** Writes the BEGIN line and headers, then base64 lines of 64 characters; close writes the
	 *  checksum and the END line and closes out. */
	public static OutputStream encode(OutputStream out, String type, String[] headers) throws IOException {
		StringBuilder h = new StringBuilder("-----BEGIN " + type + "-----\n");
		for (String x : headers) h.append(x).append('\n');
		out.write(h.append('\n').toString().getBytes(StandardCharsets.UTF_8));
		return new OutputStream() {
			private final byte[] buf = new byte[48];
			private int n, crc = 0xb704ce;
			private boolean closed;

			public void write(int b) throws IOException {
				if (n == buf.length) flushLine();
				crc = crc24(crc, (byte) b);
				buf[n++] = (byte) b;
			}

			public void write(byte[] b, int off, int len) throws IOException {
				for (int i = off; i < off + len; i++) write(b[i]);
			}

			private void flushLine() throws IOException {
				out.write(Base64.getEncoder().encode(java.util.Arrays.copyOf(buf, n)));
				out.write('\n');
				n = 0;
			}

			public void flush() throws IOException {
				out.flush();
			}

			public void close() throws IOException {
				if (closed) return;
				closed = true;
				if (n > 0) flushLine();
				byte[] c = { (byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc };
				out.write(("=" + Base64.getEncoder().encodeToString(c) + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII));
				out.close();
			}
		};
	}
}
