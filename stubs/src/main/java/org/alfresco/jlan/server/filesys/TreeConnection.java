// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.TreeConnection (JLAN is not served):
// a session's connection to one share.
package org.alfresco.jlan.server.filesys;

import org.alfresco.jlan.server.core.SharedDevice;

public class TreeConnection {
	SharedDevice share;

	public TreeConnection(SharedDevice share) {
		this.share = share;
	}

	public DiskInterface getInterface() {
		return share.getInterface();
	}
}
