// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.NetworkFile (JLAN is not served): an
// open file of a session, with the details the server reports and the I/O a driver implements.
package org.alfresco.jlan.server.filesys;

import java.io.IOException;

public abstract class NetworkFile {
	String name;
	long fileSize, modifyDate, creationDate;
	int fileId, writeCount;
	boolean closed = true;

	public NetworkFile(String name) {
		this.name = name;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long size) {
		fileSize = size;
	}

	public void setModifyDate(long date) {
		modifyDate = date;
	}

	public void setCreationDate(long date) {
		creationDate = date;
	}

	public void setFileId(int id) {
		fileId = id;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getWriteCount() {
		return writeCount;
	}

	public void incrementWriteCount() {
		writeCount++;
	}

	/** Bytes read into buf at pos, -1 at the end of the file. */
	public abstract int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

	public abstract void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

	public abstract void closeFile() throws IOException;
}
