// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.config.CoreServerConfigSection (JLAN is not
// served): the configuration section holding the server's thread pool.
package org.alfresco.jlan.server.config;

import org.alfresco.jlan.server.thread.ThreadRequestPool;

public class CoreServerConfigSection {
	ThreadRequestPool threadPool = new ThreadRequestPool();

	public ThreadRequestPool getThreadPool() {
		return threadPool;
	}
}
