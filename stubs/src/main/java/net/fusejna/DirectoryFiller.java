// Stand-in for fuse-jna's net.fusejna.DirectoryFiller (fuse-jna is not served): collects the names
// readdir hands to FUSE.
package net.fusejna;

import java.util.Vector;

public class DirectoryFiller {
	public Vector names = new Vector();

	public boolean add(String... files) {
		for (String f : files)
			names.addElement(f);
		return true;
	}
}
