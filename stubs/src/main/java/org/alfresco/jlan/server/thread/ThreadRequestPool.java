// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.thread.ThreadRequestPool (JLAN is not
// served): the worker threads the server hands requests to.
package org.alfresco.jlan.server.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadRequestPool {
	ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "JLAN request");
		t.setDaemon(true);
		return t;
	});

	public void shutdownThreadPool() {
		pool.shutdownNow();
	}
}
