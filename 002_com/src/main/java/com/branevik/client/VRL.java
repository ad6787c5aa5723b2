package com.branevik.client;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

/** A parsed URL of any scheme (file, memory, s3, glacier, smb, http...), with decoded credentials. */
public class VRL {
	public String url = null;
	public URL u = null;

	static final URLStreamHandler handler = new URLStreamHandler() {
		protected URLConnection openConnection(URL u) {
			throw new UnsupportedOperationException(u.getProtocol());
		}
	};

	@SuppressWarnings("deprecation")
	public VRL(String url) {
		this.url = url;
		try {
			String spec = url;
			int scheme = spec.indexOf("://");
			int at = userEnd();
			// Credentials may hold characters a URL parser splits on; they are read from url itself.
			if (at > scheme && scheme >= 0)
				spec = spec.substring(0, scheme + 3) + "x@" + spec.substring(at + 1);
			u = new URL(null, spec, handler);
		} catch (Exception e) {
			u = null;
		}
	}

	public String getProtocol() {
		if (u != null)
			return u.getProtocol();
		return url.indexOf(":") > 0 ? url.substring(0, url.indexOf(":")) : "";
	}

	public String getHost() {
		return u == null ? null : u.getHost();
	}

	public int getPort() {
		if (u == null)
			return -1;
		if (u.getPort() >= 0)
			return u.getPort();
		String[] defaults = { "http", "80", "https", "443", "ftp", "21", "ftps", "990", "sftp", "22", "smb", "445", "s3", "443", "glacier", "443", "webdav", "80", "webdavs", "443" };
		for (int x = 0; x < defaults.length; x += 2)
			if (defaults[x].equalsIgnoreCase(getProtocol()))
				return Integer.parseInt(defaults[x + 1]);
		return -1;
	}

	/**
	 * Where the user:password part ends (its "@"), or -1: the last "@" before the first "/" after
	 * the scheme, or, when there is none, the first "@" after it if a ":" that does not start a
	 * port comes before that "/" (a password holding "/", such as a cloud secret key).
	 */
	int userEnd() {
		int scheme = url.indexOf("://");
		if (scheme < 0)
			return -1;
		int slash = url.indexOf('/', scheme + 3);
		int at = url.lastIndexOf('@', slash < 0 ? url.length() : slash);
		if (at > scheme || slash < 0)
			return at > scheme ? at : -1;
		int colon = url.indexOf(':', scheme + 3);
		if (colon < 0 || colon > slash || url.substring(colon + 1, slash).matches("[0-9]*"))
			return -1;
		return url.indexOf('@', slash);
	}

	String userInfo() {
		int at = userEnd();
		return at < 0 ? null : url.substring(url.indexOf("://") + 3, at);
	}

	public String getUsername() {
		String info = userInfo();
		if (info == null)
			return "";
		return Common.url_decode(info.indexOf(":") >= 0 ? info.substring(0, info.indexOf(":")) : info);
	}

	public String getPassword() {
		String info = userInfo();
		if (info == null || info.indexOf(":") < 0)
			return "";
		return Common.url_decode(info.substring(info.indexOf(":") + 1));
	}

	/** The decoded path; a "#" is part of it (a name may hold one), a "?" starts the query. */
	public String getPath() {
		String p = hostlessPath();
		if (p == null)
			p = u == null ? "" : u.getPath() + (u.getRef() == null ? "" : "#" + u.getRef());
		return Common.url_decode(p);
	}

	/** The raw path of a URL without a host (e.g. "file:///a/b#c" gives "/a/b#c"), else null. */
	public String hostlessPath() {
		int scheme = url.indexOf("://");
		if (scheme < 0 || !url.substring(scheme + 3).startsWith("/"))
			return null;
		String p = url.substring(scheme + 3);
		if (p.indexOf("?") >= 0)
			p = p.substring(0, p.indexOf("?"));
		return p;
	}

	/** The URL's query parameters. */
	public Properties getConfig() {
		Properties config = new Properties();
		String q = u == null ? null : u.getQuery();
		if (q != null) {
			String[] pairs = q.split("&");
			for (int x = 0; x < pairs.length; x++)
				if (pairs[x].indexOf("=") > 0)
					config.put(Common.url_decode(pairs[x].substring(0, pairs[x].indexOf("="))), Common.url_decode(pairs[x].substring(pairs[x].indexOf("=") + 1)));
		}
		return config;
	}

	/** The URL with its password hidden. */
	public String safe() {
		String info = userInfo();
		if (info == null || info.indexOf(":") < 0)
			return url;
		int scheme = url.indexOf("://");
		return url.substring(0, scheme + 3) + info.substring(0, info.indexOf(":")) + ":********" + url.substring(scheme + 3 + info.length());
	}

	public String toString() {
		return url;
	}
}
