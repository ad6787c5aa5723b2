/*
 * Stand-in for a bidirectional stream of a QUIC connection, in memory. The local side writes
 * (queued until the peer takes them: bytesQueuedToSend) and reads what the peer sent (available,
 * read, isFinReceived). The peer side is played by fromPeer() and toPeer(); each raises the stack's
 * readable / writable event on the connection's loop, calling the handlers given to onReadable and
 * onWritable. A write after the connection closed fails.
 */
package net.quic.stream;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.function.Consumer;

import net.quic.conn.QuicConnection;

public class QuicStream {
	private final QuicConnection connection;
	private final Pipe in = new Pipe(), out = new Pipe();
	private volatile boolean fin;
	private volatile Consumer<QuicStream> onReadable;
	private volatile Runnable onWritable;

	public QuicStream(QuicConnection connection) {
		this.connection = connection;
	}

	public void onReadable(Consumer<QuicStream> handler) {
		onReadable = handler;
	}

	public void onWritable(Runnable handler) {
		onWritable = handler;
	}

	public long bytesQueuedToSend() {
		return out.size();
	}

	public void write(byte[] data) throws IOException {
		if (connection.isClosed())
			throw new IOException("the QUIC connection is closed");
		out.add(data.clone());
	}

	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, in.size());
	}

	/** Reads up to len of the bytes received so far. */
	public int read(byte[] b, int off, int len) {
		return in.take(b, off, len);
	}

	public boolean isFinReceived() {
		return fin;
	}

	/** The peer sends data (and with fin, ends its side); raises the readable event. */
	public void fromPeer(byte[] data, boolean fin) {
		in.add(data.clone());
		if (fin)
			this.fin = true;
		Consumer<QuicStream> h = onReadable;
		if (h != null)
			connection.server().execute(() -> h.accept(this));
	}

	/** The peer takes up to max of the bytes sent to it; raises the writable event. */
	public byte[] toPeer(int max) {
		byte[] b = new byte[(int) Math.min(max, out.size())];
		b = java.util.Arrays.copyOf(b, out.take(b, 0, b.length));
		Runnable h = onWritable;
		if (h != null)
			connection.server().execute(h);
		return b;
	}

	/** A byte queue of whole chunks, read across chunk borders. */
	private static final class Pipe {
		private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
		private int head;
		private long size;

		synchronized void add(byte[] b) {
			chunks.add(b);
			size += b.length;
		}

		synchronized long size() {
			return size;
		}

		synchronized int take(byte[] b, int off, int len) {
			int n = 0;
			while (n < len && !chunks.isEmpty()) {
				byte[] c = chunks.peek();
				int k = Math.min(len - n, c.length - head);
				System.arraycopy(c, head, b, off + n, k);
				n += k;
				head += k;
				if (head == c.length) {
					chunks.poll();
					head = 0;
				}
			}
			size -= n;
			return n;
		}
	}
}
