package com.branevik.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of every file client (memory:, file:, s3:, glacier:...). Paths are absolute ("/a/b");
 * stat and list entries are Properties with name, type (DIR or FILE), size, modified (ms) and url.
 */
public abstract class GenericClient {
	public Properties config = new Properties();
	public String url = null;
	public String logHeader = "";
	public Vector logQueue = null;
	public static long stats_changed = System.currentTimeMillis();

	public GenericClient(String url, String logHeader, Vector logQueue) {
		this.url = url;
		this.logHeader = logHeader == null ? "" : logHeader;
		this.logQueue = logQueue;
		config.put("url", url);
	}

	public abstract String login(String username, String password, String clientid) throws Exception;

	public void logout() throws Exception {
		close();
	}

	public abstract void close() throws Exception;

	/** The item at path, or null when there is none. */
	public abstract Properties stat(String path) throws Exception;

	/** Adds the items in folder path to list and returns it. */
	public abstract Vector list(String path, Vector list) throws Exception;

	/** Reads path from startPos to endPos (-1: to the end). */
	public abstract InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception;

	/** Writes path from startPos, cutting the rest off when truncate. */
	public abstract OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception;

	public boolean upload_0_byte(String path) throws Exception {
		upload(path, 0, true, true).close();
		return true;
	}

	public abstract boolean delete(String path) throws Exception;

	public abstract boolean makedir(String path) throws Exception;

	public boolean makedirs(String path) throws Exception {
		String[] parts = path.split("/");
		String p = "/";
		boolean ok = true;
		for (int x = 0; x < parts.length; x++) {
			if (parts[x].equals(""))
				continue;
			p += parts[x] + "/";
			if (stat(p) == null)
				ok = makedir(p);
		}
		return ok;
	}

	public abstract boolean rename(String from, String to) throws Exception;

	public abstract boolean mdtm(String path, long modified) throws Exception;

	public long getLength(String path) throws Exception {
		Properties stat = stat(path);
		return stat == null ? -1 : Long.parseLong(stat.getProperty("size", "0"));
	}

	public void setConfig(String key, Object val) {
		if (val == null)
			config.remove(key);
		else
			config.put(key, val);
	}

	public Object getConfig(String key) {
		return config.get(key);
	}

	public Object getConfig(String key, Object defaultVal) {
		return config.containsKey(key) ? config.get(key) : defaultVal;
	}

	public void setConfigObj(Properties config) {
		this.config = config;
	}

	/** Takes the connection settings of prefs and then of item into the config. */
	public void setupConfig(Properties prefs, Properties item) {
		config.putAll(copyConnectionItems(prefs));
		if (item != null)
			config.putAll(copyConnectionItems(item));
	}

	static final String[] connection_keys = { "s3_", "glacier_", "ssl_", "truststore_", "keystore_", "cert_", "proxy_", "timeout", "use_dmz", "crushAuth", "use_tunnel", "send_compressed", "receive_compressed", "pasv", "secure", "cloud_max_retries" };

	/** Whether key is a setting of the connection rather than of the item. */
	public static boolean isConnectionSetting(String key) {
		if (key == null)
			return false;
		for (int x = 0; x < connection_keys.length; x++)
			if (key.startsWith(connection_keys[x]))
				return true;
		return false;
	}

	/** The connection settings among item's keys. */
	public static Properties copyConnectionItems(Properties item) {
		Properties p = new Properties();
		Enumeration keys = item.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (isConnectionSetting(key))
				p.put(key, item.get(key));
		}
		return p;
	}

	public void log(String tag, int level, String s) {
		Common.log(tag, level, logHeader + s);
		if (logQueue != null && Common.logs(level))
			logQueue.addElement(logHeader + s);
	}

	public void log(String s) {
		log(logHeader.equals("") ? "CLIENT" : logHeader, 0, s.trim());
	}

	/** Notes that stored files changed, for caches and stats that depend on them. */
	public static void statsChanged() {
		stats_changed = System.currentTimeMillis();
	}

	/**
	 * Parses a listing line "drwxrwxrwx 1 owner group size yyyyMMddHHmmss dd yyyy /name" into a
	 * stat item; the name may hold spaces.
	 */
	public static Properties parseStat(String line, boolean decode) throws Exception {
		String[] f = line.trim().split("\\s+", 9);
		Properties stat = new Properties();
		stat.put("permissions", f[0]);
		stat.put("type", f[0].startsWith("d") ? "DIR" : "FILE");
		stat.put("owner", f[2]);
		stat.put("group", f[3]);
		stat.put("size", f[4]);
		stat.put("modified", new SimpleDateFormat("yyyyMMddHHmmss").parse(f[5]).getTime() + "");
		String path = f.length > 8 ? f[8] : "/";
		if (decode)
			path = Common.url_decode(path);
		String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		stat.put("name", name.substring(name.lastIndexOf("/") + 1));
		stat.put("path", Common.all_but_last(path));
		return stat;
	}
}
