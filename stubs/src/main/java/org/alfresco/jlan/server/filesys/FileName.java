// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.FileName (JLAN is not served): path
// helpers.
package org.alfresco.jlan.server.filesys;

public class FileName {
	/**
	 * Splits path at its last sep into folder and name: "\a\b.txt" gives {"\a", "b.txt"}, "\b.txt"
	 * gives {"\", "b.txt"}; a path ending in sep (or without one) is all folder, name null.
	 */
	public static String[] splitPath(String path, char sep) {
		String[] parts = new String[2];
		int pos = path.lastIndexOf(sep);
		if (pos < 0 || pos == path.length() - 1) {
			parts[0] = path;
		} else {
			parts[0] = path.substring(0, pos == 0 ? 1 : pos);
			parts[1] = path.substring(pos + 1);
		}
		return parts;
	}
}
