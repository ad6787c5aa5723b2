package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The s3: client (s3://key:secret@host:port/bucket/path). Buckets are the top folders; below them
 * folders are key prefixes, an empty one kept by a "name/" object. Listings and stats are cached
 * for the login and dropped where this client changes something.
 */
public class S3CrushClient extends S3Client {

	public S3CrushClient(String url, String logHeader, Vector logQueue) {
		super(url, logHeader, logQueue);
	}

	/** Keeps the keys and checks them by listing path, the folder the caller works in ("/" when none). */
	public String login(String username, String password, String path) throws Exception {
		accessKey = username;
		secretKey = password;
		try {
			list(path == null || !path.startsWith("/") ? "/" : path, new Vector());
		} catch (IOException e) {
			throw new Exception("Login failure: " + e.getMessage(), e);
		}
		return "success";
	}

	public void close() {
		caches.clear();
	}

	static String strip(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	public Properties stat(String path) throws Exception {
		if (path.equals("/"))
			return item("/", 0, System.currentTimeMillis(), true);
		String p = strip(path);
		Properties stat = (Properties) get_cache_item("stat_cache").get(p);
		if (stat == null) {
			try {
				list(Common.all_but_last(p), new Vector());
			} catch (IOException e) {
				if (e.getMessage().startsWith("S3 404"))
					return null;
				throw e;
			}
			stat = (Properties) get_cache_item("stat_cache").get(p);
		}
		return stat;
	}

	public Vector list(String path, Vector list) throws Exception {
		if (!path.endsWith("/"))
			path += "/";
		Properties cached = (Properties) get_cache_item("list_cache").get(path);
		if (cached == null) {
			Vector o = new Vector();
			if (path.equals("/")) {
				NodeList nl = xml(request("GET", "/", "", null, null, null).body()).getElementsByTagName("Bucket");
				for (int x = 0; x < nl.getLength(); x++) {
					Element e = (Element) nl.item(x);
					o.addElement(item("/" + text(e, "Name") + "/", 0, Instant.parse(text(e, "CreationDate")).toEpochMilli(), true));
				}
			} else {
				String bucket = path.substring(0, path.indexOf("/", 1));
				String prefix = path.substring(bucket.length() + 1);
				String marker = "";
				while (true) {
					Element r = xml(request("GET", bucket, "delimiter=%2F" + (marker.equals("") ? "" : "&marker=" + Common.url_encode(marker)) + "&prefix=" + Common.url_encode(prefix), null, null, null).body()).getDocumentElement();
					NodeList nl = r.getElementsByTagName("Contents");
					for (int x = 0; x < nl.getLength(); x++) {
						Element e = (Element) nl.item(x);
						marker = text(e, "Key");
						if (!marker.equals(prefix))
							o.addElement(item(bucket + "/" + marker, Long.parseLong(text(e, "Size")), Instant.parse(text(e, "LastModified")).toEpochMilli(), marker.endsWith("/")));
					}
					nl = r.getElementsByTagName("CommonPrefixes");
					for (int x = 0; x < nl.getLength(); x++)
						o.addElement(item(bucket + "/" + text((Element) nl.item(x), "Prefix"), 0, System.currentTimeMillis(), true));
					if (!text(r, "IsTruncated").equals("true"))
						break;
					if (!text(r, "NextMarker").equals(""))
						marker = text(r, "NextMarker");
				}
			}
			cached = new Properties();
			cached.put("o", o);
			get_cache_item("list_cache").put(path, cached);
			for (int x = 0; x < o.size(); x++)
				get_cache_item("stat_cache").put(path + ((Properties) o.elementAt(x)).getProperty("name"), o.elementAt(x));
		}
		list.addAll((Vector) cached.get("o"));
		return list;
	}

	/** Reads path from startPos up to endPos (exclusive; -1: to the end). */
	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		String range = startPos <= 0 && endPos < 0 ? null : "bytes=" + startPos + "-" + (endPos < 0 ? "" : String.valueOf(endPos - 1));
		return request("GET", path, "", null, range, null).body();
	}

	/** S3 replaces objects whole: the bytes before startPos are kept, and the written ones follow them when the stream closes. */
	public OutputStream upload(final String path, long startPos, boolean truncate, boolean binary) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			boolean closed = false;

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				request("PUT", path, "", toByteArray(), null, null).body().close();
				changed(path);
			}
		};
		if (startPos > 0)
			Common.streamCopier(download(path, 0, startPos, true), out, false, true, false);
		return out;
	}

	public boolean delete(String path) throws Exception {
		Properties stat = stat(path);
		if (stat == null)
			return false;
		String p = strip(path);
		// a bucket, a folder's marker object or a file
		request("DELETE", p.indexOf("/", 1) < 0 ? p : p + (stat.getProperty("type").equals("DIR") ? "/" : ""), "", null, null, null).body().close();
		changed(p);
		return true;
	}

	public boolean makedir(String path) throws Exception {
		String p = strip(path);
		request("PUT", p.indexOf("/", 1) < 0 ? p : p + "/", "", new byte[0], null, null).body().close();
		changed(p);
		return true;
	}

	/** Copies and deletes: a folder's items one by one. */
	public boolean rename(String from, String to) throws Exception {
		Properties stat = stat(from);
		if (stat == null)
			return false;
		String f = strip(from), t = strip(to);
		if (stat.getProperty("type").equals("DIR")) {
			Vector v = list(f + "/", new Vector());
			makedir(t);
			for (int x = 0; x < v.size(); x++) {
				String name = ((Properties) v.elementAt(x)).getProperty("name");
				rename(f + "/" + name, t + "/" + name);
			}
		} else {
			request("PUT", t, "", new byte[0], null, Common.url_encode(f, "/")).body().close();
		}
		delete(f);
		changed(t);
		return true;
	}

	/** S3 sets an object's modified time itself. */
	public boolean mdtm(String path, long modified) throws Exception {
		return false;
	}

	/** Drops the cached stat of path and the cached listings of it and its folder. */
	void changed(String path) {
		String p = strip(path);
		get_cache_item("stat_cache").remove(p);
		get_cache_item("list_cache").remove(p + "/");
		get_cache_item("list_cache").remove(Common.all_but_last(p));
		statsChanged();
	}
}
