package com.branevik.client.smb;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.filesys.DiskInterface;
import org.alfresco.jlan.server.filesys.FileAttribute;
import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileOpenParams;
import org.alfresco.jlan.server.filesys.NetworkFile;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.alfresco.jlan.server.filesys.TreeConnection;
import org.alfresco.jlan.smb.server.disk.JavaFileDiskDriver;

/**
 * The share's disk driver: serves the SMB file operations from the remote at the base URL through
 * GenericClient. Each session keeps its logged-in clients in its driver state (see
 * HTTPAuthenticator.initCache). Share paths ("\a\b.txt") lie below the path of the base URL.
 */
public class HTTPDriver implements DiskInterface {
	/** A client from the session's pool, else a new one logged in with the session's credentials. */
	public static GenericClient getClient(SrvSession sess) throws Exception {
		Properties cache = (Properties) sess.getDriverState();
		Vector clients = (Vector) cache.get("clients");
		synchronized (clients) {
			if (clients.size() > 0)
				return (GenericClient) clients.remove(0);
		}
		GenericClient c = Common.getClient(cache.getProperty("proxyUrl"), "HTTPDriver:", (Vector) Common.System2.get("com.branevik.client.smb.BraneVikDrive.session_log"));
		String result = HTTPAuthenticator.doLogin(sess, sess.getClientInformation(), c);
		if (result != null && result.indexOf("failure") >= 0)
			throw new Exception(result);
		return c;
	}

	/** Puts c back into the session's pool; null is ignored. */
	public static void releaseClient(SrvSession sess, GenericClient c) {
		if (c != null)
			((Vector) ((Properties) sess.getDriverState()).get("clients")).addElement(c);
	}

	public static String getBase(SrvSession sess) {
		return ((Properties) sess.getDriverState()).getProperty("base", "");
	}

	/** The remote path of a share path: "\a\b.txt" below the base URL "file:///files/" is "/files/a/b.txt". */
	static String remotePath(SrvSession sess, String name) {
		return remotePath(((Properties) sess.getDriverState()).getProperty("proxyUrl"), name);
	}

	/** The remote path of a path below the base URL url (a share path, or a mount path of CrushFuse). */
	static String remotePath(String url, String name) {
		return (new VRL(url).getPath() + "/" + name.replace('\\', '/')).replaceAll("/+", "/");
	}

	interface Op {
		Object run(GenericClient c) throws Exception;
	}

	static Object withClient(SrvSession sess, Op op) throws IOException {
		GenericClient c = null;
		try {
			c = getClient(sess);
			return op.run(c);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			releaseClient(sess, c);
		}
	}

	static void check(Object ok, String what, String name) throws IOException {
		if (!Boolean.TRUE.equals(ok))
			throw new IOException(what + " failed: " + name);
	}

	public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
		return open(sess, params.getPath(), false);
	}

	public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
		return open(sess, params.getPath(), true);
	}

	NetworkFile open(SrvSession sess, String name, final boolean create) throws IOException {
		final String path = remotePath(sess, name);
		Properties stat = (Properties) withClient(sess, c -> {
			if (create)
				c.upload_0_byte(path);
			return c.stat(path);
		});
		if (stat == null)
			throw new FileNotFoundException(name);
		return new HTTPFile(stat, name, sess);
	}

	public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
		file.closeFile();
	}

	public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException {
		int read = file.readFile(buf, siz, bufPos, filePos);
		return read < 0 ? 0 : read;
	}

	public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException {
		file.writeFile(buf, siz, bufPos, filePos);
		return siz;
	}

	public void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException {
		check(withClient(sess, c -> c.delete(remotePath(sess, name))), "Delete", name);
	}

	public void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName) throws IOException {
		check(withClient(sess, c -> c.rename(remotePath(sess, oldName), remotePath(sess, newName))), "Rename", oldName);
	}

	public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
		check(withClient(sess, c -> c.makedir(remotePath(sess, params.getPath()))), "Make folder", params.getPath());
	}

	public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException {
		check(withClient(sess, c -> c.delete(remotePath(sess, dir))), "Delete folder", dir);
	}

	/** The size of a file open for writing is the one its HTTPFile has reached. */
	public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException {
		Properties stat = (Properties) withClient(sess, c -> c.stat(remotePath(sess, name)));
		if (stat == null)
			return null;
		FileInfo info = new FileInfo();
		boolean dir = stat.getProperty("type", "FILE").equalsIgnoreCase("DIR");
		info.setFileName(stat.getProperty("name"));
		info.setFileAttributes(dir ? FileAttribute.Directory : 0);
		info.setSize(dir ? 0 : Long.parseLong(HTTPFile.fileSizeCache.getProperty(stat.getProperty("url"), stat.getProperty("size", "0"))));
		info.setFileId(name.hashCode());
		long modified = Long.parseLong(stat.getProperty("modified", "" + System.currentTimeMillis()));
		info.setModifyDateTime(modified);
		info.setChangeDateTime(modified);
		info.setCreationDateTime(Math.min(modified, JavaFileDiskDriver.getGlobalCreateDateTime()));
		return info;
	}

	public SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath, int attrib) throws FileNotFoundException {
		HTTPSearchContext ctx = new HTTPSearchContext(sess);
		ctx.setRelativePath(searchPath.substring(0, searchPath.lastIndexOf('\\') + 1));
		ctx.initSearch(getBase(sess) + remotePath(sess, searchPath).replace('/', File.separatorChar), attrib);
		return ctx;
	}
}
