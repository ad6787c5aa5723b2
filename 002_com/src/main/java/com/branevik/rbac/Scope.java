package com.branevik.rbac;

import java.util.Vector;

/**
 * A set of allowed entries: path prefixes for check(path), host names for check(url, host). A
 * check answers null when allowed, else the reason for the refusal.
 */
public class Scope {
	final Vector<String> allowed;

	public Scope(Vector<String> allowed) {
		this.allowed = allowed;
	}

	/** Allowed when the path holds no ".." and lies at or under an allowed prefix. */
	public String check(String path) {
		String p = path == null ? "" : path.replace('\\', '/');
		if (hasDotDot(p))
			return "the path climbs with \"..\": " + stripCredentials(path);
		for (int x = 0; x < allowed.size(); x++) {
			String root = allowed.elementAt(x);
			if (p.equals(root) || p.startsWith(root.endsWith("/") ? root : root + "/") || (p + "/").equals(root))
				return null;
		}
		return "the path is outside the actor's scope: " + stripCredentials(path);
	}

	/** Allowed when host is one of the allowed names (ignoring case). */
	public String check(String url, String host) {
		for (int x = 0; x < allowed.size(); x++)
			if (allowed.elementAt(x).equalsIgnoreCase(host))
				return null;
		return "the host " + host + " is not an allowed endpoint";
	}

	/** Whether a "/" or "\" separated element of s is "..". */
	public static boolean hasDotDot(String s) {
		if (s == null)
			return false;
		String[] parts = s.split("[/\\\\]", -1);
		for (int x = 0; x < parts.length; x++)
			if (parts[x].equals(".."))
				return true;
		return false;
	}

	/** The URL without the user:password@ part after its scheme. */
	public static String stripCredentials(String url) {
		if (url == null)
			return null;
		int scheme = url.indexOf("://");
		if (scheme < 0)
			return url;
		int slash = url.indexOf('/', scheme + 3);
		int at = url.lastIndexOf('@', slash < 0 ? url.length() : slash);
		return at > scheme ? url.substring(0, scheme + 3) + url.substring(at + 1) : url;
	}
}
