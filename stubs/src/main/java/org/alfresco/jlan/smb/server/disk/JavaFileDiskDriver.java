// Stand-in for Alfresco JLAN's org.alfresco.jlan.smb.server.disk.JavaFileDiskDriver (JLAN is not
// served): only its global creation time, reported for files whose store keeps no creation date.
package org.alfresco.jlan.smb.server.disk;

public class JavaFileDiskDriver {
	static final long globalCreateDateTime = System.currentTimeMillis();

	public static long getGlobalCreateDateTime() {
		return globalCreateDateTime;
	}
}
