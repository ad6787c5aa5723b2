// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.core.SharedDevice (JLAN is not served): a
// share of the server and the disk driver serving it.
package org.alfresco.jlan.server.core;

import org.alfresco.jlan.server.filesys.DiskInterface;

public class SharedDevice {
	String name;
	DiskInterface driver;

	public SharedDevice(String name, DiskInterface driver) {
		this.name = name;
		this.driver = driver;
	}

	public String getName() {
		return name;
	}

	public DiskInterface getInterface() {
		return driver;
	}
}
