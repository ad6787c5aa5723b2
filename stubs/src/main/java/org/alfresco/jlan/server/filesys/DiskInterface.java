// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.filesys.DiskInterface (JLAN is not served):
// the file operations the server calls on a share's disk driver. Paths are share paths ("\a\b.txt").
package org.alfresco.jlan.server.filesys;

import java.io.IOException;

import org.alfresco.jlan.server.SrvSession;

public interface DiskInterface {
	NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

	/** Bytes read into buf at bufPos, 0 at the end of the file. */
	int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException;

	int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException;

	void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException;

	void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName) throws IOException;

	void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException;

	/** The item's details, or null when there is none. */
	FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException;

	SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath, int attrib) throws java.io.FileNotFoundException;
}
