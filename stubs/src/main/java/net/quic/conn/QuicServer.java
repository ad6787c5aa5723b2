/*
 * Stand-in for a QUIC server stack's event loop (no QUIC library with this API is served). One
 * daemon thread runs every task handed to execute(), in order; the in-memory connections and
 * streams of this package raise their events (readable, writable, closed) on it, as a QUIC stack
 * would. close() stops the loop.
 */
package net.quic.conn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QuicServer implements AutoCloseable {
	private volatile Thread thread;
	private final ExecutorService loop = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "quic-loop");
		t.setDaemon(true);
		thread = t;
		return t;
	});

	/** Runs the task on the loop thread, after the tasks queued before it. */
	public void execute(Runnable task) {
		loop.execute(task);
	}

	public boolean inEventLoop() {
		return Thread.currentThread() == thread;
	}

	@Override
	public void close() {
		loop.shutdownNow();
	}
}
