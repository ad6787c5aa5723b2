/*
 * Carries out the GenericClient operations on the local file system with java.io.File and
 * RandomAccessFile. stat builds the record (name, parent path, type, size, modified time and file:
 * URL) that list gathers for each entry. download and upload open positioned streams over a
 * RandomAccessFile. delete, makedir, rename and mdtm each return the boolean of a single File
 * call.
 */
package com.branevik.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Properties;
import java.util.Vector;

/** file: ("file:///path"): the local folders; paths are the local absolute paths. */
public class FileClient extends GenericClient {
	public FileClient(String url, String logHeader, Vector logQueue) {
		super(url, logHeader, logQueue);
	}

	public String login(String username, String password, String clientid) throws Exception {
		// The credentials are not checked. A random 20-character crushAuth value is set once, on
		// the first login.
		if (config.getProperty("crushAuth", "").equals(""))
			config.put("crushAuth", Common.makeBoundary(20));
		return "success";
	}

	public void close() throws Exception {
	}

	public Properties stat(String path) throws Exception {
		File f = new File(path);
		if (!f.exists())
			return null;
		String p = f.getAbsolutePath().replace('\\', '/');
		// A Windows path such as "C:/x" becomes "/C:/x", so both the path and the URL start with
		// "/".
		if (!p.startsWith("/"))
			p = "/" + p;
		Properties stat = new Properties();
		stat.put("name", f.getName());
		stat.put("path", Common.all_but_last(p));
		stat.put("type", f.isDirectory() ? "DIR" : "FILE");
		// Directories report a size of 0.
		stat.put("size", "" + (f.isDirectory() ? 0 : f.length()));
		stat.put("modified", "" + f.lastModified());
		stat.put("url", "file://" + Common.url_encode(p, "/:") + (f.isDirectory() && !p.endsWith("/") ? "/" : ""));
		return stat;
	}

	public Vector list(String path, Vector list) throws Exception {
		File[] files = new File(path).listFiles();
		// listFiles returns null for a missing path or a non-directory, and that case is reported
		// as FileNotFoundException.
		if (files == null)
			throw new FileNotFoundException("No such folder: " + path);
		for (int x = 0; x < files.length; x++) {
			Properties stat = stat(files[x].getPath());
			// Entries that vanish between the listing and stat are left out.
			if (stat != null)
				list.addElement(stat);
		}
		return list;
	}

	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		final RandomAccessFile raf = new RandomAccessFile(path, "r");
		raf.seek(Math.max(startPos, 0));
		InputStream in = Channels.newInputStream(raf.getChannel());
		// A negative endPos means reading runs to the end of the file.
		if (endPos < 0)
			return in;
		// endPos is exclusive: start 10 and end 20 give 10 bytes. The one-element array lets the
		// anonymous stream count down, and an end before the start yields 0, which means immediate
		// end of stream.
		final long[] left = { Math.max(endPos - Math.max(startPos, 0), 0) };
		return new FilterInputStream(in) {
			public int read() throws IOException {
				byte[] b = new byte[1];
				// The single-byte read goes through the limited read, so it also counts against
				// the remaining bytes.
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (left[0] <= 0)
					return -1;
				int n = super.read(b, off, (int) Math.min(len, left[0]));
				if (n > 0)
					left[0] -= n;
				return n;
			}

			public int available() throws IOException {
				return (int) Math.min(super.available(), left[0]);
			}
		};
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(path, "rw");
		// With truncate, the file is cut to startPos first, so the written data ends the file.
		// Without it, old bytes past the written range stay in place.
		if (truncate)
			raf.setLength(startPos);
		raf.seek(startPos);
		return Channels.newOutputStream(raf.getChannel());
	}

	public boolean delete(String path) throws Exception {
		return new File(path).delete();
	}

	public boolean makedir(String path) throws Exception {
		return new File(path).mkdir();
	}

	public boolean rename(String from, String to) throws Exception {
		File t = new File(to);
		// An existing target is never replaced; in that case the method returns false.
		return !t.exists() && new File(from).renameTo(t);
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return new File(path).setLastModified(modified);
	}
}
