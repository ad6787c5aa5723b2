// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.NetworkServer (JLAN is not served): the base
// of a protocol server built from a loaded configuration.
package org.alfresco.jlan.server;

import org.alfresco.jlan.app.CifsOnlyXMLServerConfiguration;

public abstract class NetworkServer {
	protected CifsOnlyXMLServerConfiguration config;
	protected boolean active = false;

	protected NetworkServer(CifsOnlyXMLServerConfiguration config) {
		this.config = config;
	}

	public abstract void startServer();

	public abstract void shutdownServer(boolean immediate);
}
