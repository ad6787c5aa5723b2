/*
 * Runs caller jobs on one shared cached pool of daemon threads, renaming the thread for a named
 * job and restoring its old name afterwards.
 */
package com.branevik.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs background jobs on pooled daemon threads, so no worker keeps the JVM alive. */
public class Worker {
	static ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	public static boolean startWorker(Runnable r) throws IOException {
		return startWorker(r, null);
	}

	public static boolean startWorker(final Runnable r, final String name) throws IOException {
		pool.execute(() -> {
			String old = Thread.currentThread().getName();
			if (name != null)
				Thread.currentThread().setName(name);
			try {
				r.run();
			} finally {
				// Pooled threads are reused, so without this a later job would keep this job's
				// name.
				Thread.currentThread().setName(old);
			}
		});
		// The answer is true whenever execute returns, before the job has run.
		return true;
	}
}
