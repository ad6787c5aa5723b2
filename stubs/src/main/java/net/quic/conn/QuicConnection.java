/*
 * Stand-in for a QUIC stack's accepted connection, in memory: it carries the ALPN agreed with the
 * peer and closes once. Closing it (locally, or by the peer with an error code) makes writes on its
 * streams fail and calls the handler given to onClosed on the loop, as a QUIC stack reports a closed connection.
 */
package net.quic.conn;

import java.util.function.BiConsumer;

public class QuicConnection {
	private final QuicServer server;
	private final String alpn;
	private volatile boolean closed;
	private volatile BiConsumer<Long, String> onClosed;

	public QuicConnection(QuicServer server, String alpn) {
		this.server = server;
		this.alpn = alpn;
	}

	public QuicServer server() {
		return server;
	}

	public String negotiatedAlpn() {
		return alpn;
	}

	public boolean isClosed() {
		return closed;
	}

	/** The handler told of the close: error code (0 = orderly) and reason. */
	public void onClosed(BiConsumer<Long, String> handler) {
		onClosed = handler;
	}

	public void close() {
		close(0, null);
	}

	/** Closes with an error code, as the peer or the stack does on a failure. */
	public void close(long errorCode, String phrase) {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		BiConsumer<Long, String> h = onClosed;
		if (h != null)
			server.execute(() -> h.accept(errorCode, phrase));
	}
}
