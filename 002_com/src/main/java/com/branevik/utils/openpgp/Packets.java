/*
 * OpenPGP packet framing (RFC 9580 4.2) and the small wire types: reads a packet header in the
 * old or new format and hands the body out as a bounded stream that follows partial body
 * lengths; writes packets in the new format, whole or as a partial-length stream; reads and
 * writes octets, big-endian integers, MPIs and subpacket lengths.
 */
package com.branevik.utils.openpgp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public final class Packets {

	private Packets() {
	}

	/** One packet: its tag and its body as a stream that ends where the packet ends. */
	public static final class Packet {
		public final int tag;
		public final InputStream body;
		/** The header as read, for a body of known length; null for partial or open-ended ones. */
		private final byte[] header;
		private final long length;

		Packet(int tag, InputStream body, byte[] header, long length) {
			this.tag = tag;
			this.body = body;
			this.header = header;
			this.length = length;
		}

		/** The whole (rest of the) body; a body longer than max is refused. */
		public byte[] bytes(int max) throws IOException {
			byte[] b = body.readNBytes(max);
			if (body.read() >= 0) throw new PgpException("packet " + tag + " is larger than " + max + " bytes");
			return b;
		}

		/** The packet in its encoded form around this body: as read when its length was known, else in the new format. */
		public byte[] raw(byte[] body) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (header != null && body.length == length) b.write(header);
			else {
				b.write(0xc0 | tag);
				length(b, body.length);
			}
			b.write(body);
			return b.toByteArray();
		}

		public void skip() throws IOException {
			body.transferTo(OutputStream.nullOutputStream());
		}
	}

	/** The next packet, or null at a clean end of the stream. */
	public static Packet read(InputStream in) throws IOException {
		int h = in.read();
		if (h < 0) return null;
		if ((h & 0x80) == 0) throw new PgpException(1, "not OpenPGP data (bad packet header 0x" + Integer.toHexString(h) + ")");
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(h);
		if ((h & 0x40) != 0) {
			long[] len = newLength(in, head);
			if (len[1] != 0) return new Packet(h & 0x3f, new Body(in, len[0], true), null, -1);
			return new Packet(h & 0x3f, new Body(in, len[0], false), head.toByteArray(), len[0]);
		}
		int type = h & 3;
		if (type == 3) return new Packet((h >>> 2) & 0x0f, new Body(in, -1, false), null, -1);
		long len = 0;
		for (int i = 0; i < (1 << type); i++) {
			int b = need(in);
			head.write(b);
			len = len << 8 | b;
		}
		return new Packet((h >>> 2) & 0x0f, new Body(in, len, false), head.toByteArray(), len);
	}

	/** A new-format length: {length, 1 if it is a partial body length}. */
	private static long[] newLength(InputStream in, ByteArrayOutputStream head) throws IOException {
		int a = need(in);
		if (head != null) head.write(a);
		if (a < 192) return new long[] { a, 0 };
		if (a < 224) {
			int b = need(in);
			if (head != null) head.write(b);
			return new long[] { ((a - 192) << 8) + b + 192, 0 };
		}
		if (a < 255) return new long[] { 1L << (a & 0x1f), 1 };
		long len = u32(in);
		if (head != null) {
			head.write((int) (len >>> 24));
			head.write((int) (len >>> 16));
			head.write((int) (len >>> 8));
			head.write((int) len);
		}
		return new long[] { len, 0 };
	}

	/** A packet body: a known length (-1: to the end of the stream), continued while partial. */
	private static final class Body extends InputStream {
		private final InputStream in;
		private long left;
		private boolean partial;

		Body(InputStream in, long left, boolean partial) {
			this.in = in;
			this.left = left;
			this.partial = partial;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			while (left == 0) {
				if (!partial) return -1;
				long[] l = newLength(in, null);
				left = l[0];
				partial = l[1] != 0;
			}
			int n = in.read(b, off, left < 0 ? len : (int) Math.min(len, left));
			if (n < 0) {
				if (left < 0) return -1;
				throw new EOFException(PgpMessages.PREMATURE_END);
			}
			if (left > 0) left -= n;
			return n;
		}
	}

	public static int need(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException(PgpMessages.PREMATURE_END);
		return b;
	}

	public static byte[] read(InputStream in, int n) throws IOException {
		if (n < 0) throw new PgpException("bad field length " + n);
		byte[] b = new byte[n];
		readFully(in, b);
		return b;
	}

	public static void readFully(InputStream in, byte[] b) throws IOException {
		if (in.readNBytes(b, 0, b.length) != b.length) throw new EOFException(PgpMessages.PREMATURE_END);
	}

	public static long u32(InputStream in) throws IOException {
		return (long) need(in) << 24 | need(in) << 16 | need(in) << 8 | need(in);
	}

	public static void u32(OutputStream out, long v) throws IOException {
		out.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
	}

	public static void u16(OutputStream out, int v) throws IOException {
		out.write(new byte[] { (byte) (v >>> 8), (byte) v });
	}

	/** An MPI's octets as stored, after its two-octet bit count. */
	public static byte[] mpiBytes(InputStream in) throws IOException {
		int bits = need(in) << 8 | need(in);
		return read(in, (bits + 7) / 8);
	}

	public static BigInteger mpi(InputStream in) throws IOException {
		return new BigInteger(1, mpiBytes(in));
	}

	/** Writes the octets as an MPI, leading zero octets dropped. */
	public static void mpiBytes(OutputStream out, byte[] v) throws IOException {
		int i = 0;
		while (i < v.length && v[i] == 0) i++;
		int bits = i == v.length ? 0 : (v.length - i - 1) * 8 + 32 - Integer.numberOfLeadingZeros(v[i] & 0xff);
		u16(out, bits);
		out.write(v, i, v.length - i);
	}

	public static void mpi(OutputStream out, BigInteger v) throws IOException {
		mpiBytes(out, v.toByteArray());
	}

	/** A length in the one, two or five octet form of new-format packets and of subpackets. */
	public static void length(OutputStream out, int len) throws IOException {
		if (len < 192) out.write(len);
		else if (len < 8384) {
			out.write(((len - 192) >>> 8) + 192);
			out.write(len - 192);
		} else {
			out.write(0xff);
			u32(out, len);
		}
	}

	/** A whole new-format packet. */
	public static void packet(OutputStream out, int tag, byte[] body) throws IOException {
		out.write(0xc0 | tag);
		length(out, body.length);
		out.write(body);
	}

	/** A new-format packet of unknown length, written in 8 KiB partial body pieces; close writes the
	 *  last piece, and leaves out open. */
	public static OutputStream partial(OutputStream out, int tag) throws IOException {
		out.write(0xc0 | tag);
		return new OutputStream() {
			private final byte[] buf = new byte[8192];
			private int n;
			private boolean closed;

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (closed) throw new IOException("the packet is closed");
				while (len > 0) {
					if (n == buf.length) {
						out.write(224 + 13);   // a partial length of 2^13
						out.write(buf);
						n = 0;
					}
					int k = Math.min(len, buf.length - n);
					System.arraycopy(b, off, buf, n, k);
					n += k;
					off += k;
					len -= k;
				}
			}

			@Override
			public void close() throws IOException {
				if (closed) return;
				closed = true;
				length(out, n);
				out.write(buf, 0, n);
			}
		};
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}
}
