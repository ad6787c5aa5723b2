// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.FileOpenParams (JLAN is not served):
// the share path of an open, create or mkdir request.
package org.alfresco.jlan.server.filesys;

public class FileOpenParams {
	String path;

	public FileOpenParams(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
