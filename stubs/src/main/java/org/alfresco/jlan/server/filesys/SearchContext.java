// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.SearchContext (JLAN is not served): a
// folder search the server pages through, one FileInfo per entry.
package org.alfresco.jlan.server.filesys;

public abstract class SearchContext {
	String searchString;

	public void setSearchString(String s) {
		searchString = s;
	}

	/** Fills info with the next entry; false when there is none. */
	public abstract boolean nextFileInfo(FileInfo info);
}
