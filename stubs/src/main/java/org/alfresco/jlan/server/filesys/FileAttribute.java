// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.FileAttribute (JLAN is not served):
// the SMB file attribute bits.
package org.alfresco.jlan.server.filesys;

public class FileAttribute {
	public static final int Hidden = 0x02;
	public static final int Directory = 0x10;

	public static boolean hasAttribute(int attr, int reqAttr) {
		return (attr & reqAttr) != 0;
	}
}
