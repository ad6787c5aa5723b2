// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.FileInfo (JLAN is not served): the
// details of a file or folder the server sends a client.
package org.alfresco.jlan.server.filesys;

public class FileInfo {
	String fileName;
	long size, modifyDateTime, changeDateTime, creationDateTime;
	int attributes, fileId;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setFileAttributes(int attr) {
		attributes = attr;
	}

	public boolean isDirectory() {
		return FileAttribute.hasAttribute(attributes, FileAttribute.Directory);
	}

	public boolean isHidden() {
		return FileAttribute.hasAttribute(attributes, FileAttribute.Hidden);
	}

	public void setFileId(int id) {
		fileId = id;
	}

	public void setModifyDateTime(long t) {
		modifyDateTime = t;
	}

	public void setChangeDateTime(long t) {
		changeDateTime = t;
	}

	public void setCreationDateTime(long t) {
		creationDateTime = t;
	}
}
