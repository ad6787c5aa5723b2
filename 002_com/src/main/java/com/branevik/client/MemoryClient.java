package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * memory: ("memory:///path"): a file tree held in this JVM. All memory clients share the one tree,
 * so what one client writes the next one reads. Folders are not made on the fly: a file's folder
 * must exist first (makedirs). When the url names a user, login wants that user and password.
 */
public class MemoryClient extends GenericClient {
	static final Properties tree = new Properties();

	static class Entry {
		boolean dir = false;
		byte[] data = new byte[0];
		int size = 0;
		long modified = System.currentTimeMillis();
	}

	static {
		Entry root = new Entry();
		root.dir = true;
		tree.put("/", root);
	}

	public MemoryClient(String url, String logHeader, Vector logQueue) {
		super(url, logHeader, logQueue);
	}

	public String login(String username, String password, String clientid) throws Exception {
		VRL vrl = new VRL(url);
		if (!vrl.getUsername().equals("") && (!vrl.getUsername().equals(username) || !vrl.getPassword().equals(password)))
			throw new Exception("failure: invalid username or password");
		if (config.getProperty("crushAuth", "").equals(""))
			config.put("crushAuth", Common.makeBoundary(20));
		return "success";
	}

	public void close() throws Exception {
	}

	/** "/a//b/" as "/a/b"; the root stays "/". */
	static String norm(String path) {
		String p = ("/" + path).replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	Entry get(String path) {
		return (Entry) tree.get(norm(path));
	}

	Entry getFile(String path) throws FileNotFoundException {
		Entry e = get(path);
		if (e == null || e.dir)
			throw new FileNotFoundException("No such file: " + path);
		return e;
	}

	public Properties stat(String path) throws Exception {
		synchronized (tree) {
			String p = norm(path);
			Entry e = (Entry) tree.get(p);
			if (e == null)
				return null;
			Properties stat = new Properties();
			stat.put("name", Common.last(p).replace("/", ""));
			stat.put("path", Common.all_but_last(p));
			stat.put("type", e.dir ? "DIR" : "FILE");
			stat.put("size", "" + (e.dir ? 0 : e.size));
			stat.put("modified", "" + e.modified);
			stat.put("url", Common.getBaseUrl(url) + Common.url_encode(p.substring(1), "/") + (e.dir && !p.equals("/") ? "/" : ""));
			return stat;
		}
	}

	public Vector list(String path, Vector list) throws Exception {
		synchronized (tree) {
			String p = norm(path);
			Entry e = (Entry) tree.get(p);
			if (e == null || !e.dir)
				throw new FileNotFoundException("No such folder: " + path);
			String prefix = p.equals("/") ? "/" : p + "/";
			Enumeration keys = tree.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				if (key.startsWith(prefix) && key.length() > prefix.length() && key.indexOf("/", prefix.length()) < 0)
					list.addElement(stat(key));
			}
			return list;
		}
	}

	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		synchronized (tree) {
			Entry e = getFile(path);
			int start = (int) Math.min(Math.max(startPos, 0), e.size);
			int end = endPos < 0 ? e.size : (int) Math.max(start, Math.min(endPos, e.size));
			return new ByteArrayInputStream(e.data.clone(), start, end - start);
		}
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		final Entry e;
		synchronized (tree) {
			String p = norm(path);
			Entry parent = get(Common.all_but_last(p));
			if (parent == null || !parent.dir)
				throw new FileNotFoundException("No such folder: " + Common.all_but_last(p));
			if (get(p) == null)
				tree.put(p, new Entry());
			e = getFile(p);
			if (truncate)
				setSize(e, (int) startPos);
			e.modified = System.currentTimeMillis();
		}
		return new OutputStream() {
			long pos = startPos;

			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				synchronized (tree) {
					if (pos + len > e.size)
						setSize(e, (int) (pos + len));
					System.arraycopy(b, off, e.data, (int) pos, len);
					pos += len;
					e.modified = System.currentTimeMillis();
				}
			}
		};
	}

	/** Grows (with zeros) or cuts the file to size. */
	static void setSize(Entry e, int size) {
		if (size > e.data.length) {
			byte[] b = new byte[Math.max(size, e.data.length * 2)];
			System.arraycopy(e.data, 0, b, 0, e.size);
			e.data = b;
		} else if (size < e.size) {
			java.util.Arrays.fill(e.data, size, e.size, (byte) 0);
		}
		e.size = size;
	}

	public boolean delete(String path) throws Exception {
		synchronized (tree) {
			String p = norm(path);
			Entry e = get(p);
			if (e == null || p.equals("/") || e.dir && list(p, new Vector()).size() > 0)
				return false;
			tree.remove(p);
			return true;
		}
	}

	public boolean makedir(String path) throws Exception {
		synchronized (tree) {
			String p = norm(path);
			Entry parent = get(Common.all_but_last(p));
			if (get(p) != null || parent == null || !parent.dir)
				return false;
			Entry e = new Entry();
			e.dir = true;
			tree.put(p, e);
			return true;
		}
	}

	public boolean rename(String from, String to) throws Exception {
		synchronized (tree) {
			String f = norm(from), t = norm(to);
			Entry parent = get(Common.all_but_last(t));
			if (get(f) == null || get(t) != null || parent == null || !parent.dir || f.equals("/") || t.startsWith(f + "/"))
				return false;
			Object[] keys = tree.keySet().toArray();
			for (int x = 0; x < keys.length; x++) {
				String key = keys[x].toString();
				if (key.equals(f) || key.startsWith(f + "/"))
					tree.put(t + key.substring(f.length()), tree.remove(key));
			}
			return true;
		}
	}

	public boolean mdtm(String path, long modified) throws Exception {
		synchronized (tree) {
			Entry e = get(path);
			if (e == null)
				return false;
			e.modified = modified;
			return true;
		}
	}
}
