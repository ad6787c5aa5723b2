/*
 * Plans and appends OpenSSH known_hosts lines that key a host on a non-standard port, reusing the
 * key type and key from port-less entries for the same host. plan scans the file text and returns
 * nothing as soon as any entry already matches the host and port by
 * SFTPHostKeyVerifier.hostMatches; otherwise it keeps the first port-less match per algorithm
 * family. apply reads the file once and plans each host/port pair against that text plus the lines
 * already planned. It then appends all of them in one write under a single comment header.
 */
package com.branevik.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * OpenSSH known_hosts support for {@code [host]:port} entries.
 *
 * A legacy port-less entry ("host" or "host,addr") is honoured for its
 * algorithm: a new "[host]:port type key" line is added alongside it, at most
 * one per algorithm family.
 */
public class KnownHostsPorts {

	/** One entry to add to known_hosts. */
	public static class Add {
		/** Normalised "[host]:port type key" line. */
		public final String line;
		/** The legacy source line this entry was derived from. */
		public final String from;
		/** Whether the legacy entry also matches port 22. */
		public final boolean also_22;

		/**
		 * Package-private, so only plan creates these.
		 */
		Add(String line, String from, boolean also_22) {
			this.line = line;
			this.from = from;
			this.also_22 = also_22;
		}
	}

	/**
	 * Host without any "extra~" prefix and without optional "[host]" brackets.
	 */
	public static String host(String host) {
		String h = (host == null ? "" : host.trim());
		// Only text after the first "~" is kept, so "extra~[example.com]" becomes "[example.com]"
		// and then "example.com"; null becomes "".
		if (h.indexOf("~") >= 0) {
			h = h.substring(h.indexOf("~") + 1).trim();
		}
		if (h.startsWith("[") && h.endsWith("]")) {
			h = h.substring(1, h.length() - 1).trim();
		}
		return h;
	}

	/** Whether any name in a comma-separated hosts field, ignoring a "[..]" or
	 *  "[..]:22" wrapper, equals the host (case-insensitive). */
	public static boolean legacyMatches(String hosts_field, String host) {
		String h = host(host);
		String[] names = hosts_field.split(",");
		for (int x = 0; x < names.length; x++) {
			String n = names[x].trim();
			// "[h]" and "[h]:22" are reduced to "h". "[h]:2222" is no port-less entry: its key was
			// only checked for that port, so it is no match here.
			if (n.indexOf("[") >= 0 && n.indexOf("]") >= n.indexOf("[")) {
				String port = n.substring(n.indexOf("]") + 1).trim();
				n = n.substring(n.indexOf("[") + 1, n.indexOf("]")).trim();
				if (!port.equals("") && !port.equals(":22")) {
					continue;
				}
			}
			if (n.equalsIgnoreCase(h)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The known_hosts additions needed for "host" on "port" given the file
	 * content. At most one line per algorithm family. Empty when the input is
	 * unusable, the port is 22, or a "[host]:port" entry is already present.
	 */
	public static Vector<Add> plan(String text, String host, int port) {
		String h = host(host);
		// Port 22 needs no bracketed line, since OpenSSH matches port-less entries on port 22.
		if (text == null || port <= 0 || port == 22 || h.equals("")) {
			return new Vector<Add>();
		}
		LinkedHashMap<String, Add> by_type = new LinkedHashMap<String, Add>();
		// Splits on CRLF, CR or LF line endings alike.
		String[] lines = text.split("\r\n|\r|\n");
		for (int x = 0; x < lines.length; x++) {
			String t = lines[x].trim();
			// Skips comments, "@" marker lines and hashed "|" host fields, whose names cannot be
			// compared as plain text.
			if (t.equals("") || t.startsWith("#") || t.startsWith("@") || t.startsWith("|")) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(t);
			// Needs hosts, type and key; any trailing comment tokens are not copied to the new
			// line.
			if (st.countTokens() < 3) {
				continue;
			}
			String hosts = st.nextToken();
			String type = st.nextToken();
			String key = st.nextToken();
			// An exact host and port entry anywhere in the file cancels every addition, even one
			// found on an earlier line.
			if (SFTPHostKeyVerifier.hostMatches(hosts, h, port)) {
				return new Vector<Add>();
			}
			if (legacyMatches(hosts, h)) {
				String family = SFTPHostKeyVerifier.algorithmFamily(type);
				// The first line per family wins, and LinkedHashMap keeps the results in file
				// order.
				if (!by_type.containsKey(family)) {
					by_type.put(family, new Add("[" + h + "]:" + port + " " + type + " " + key,
							t, SFTPHostKeyVerifier.hostMatches(hosts, h, 22)));
				}
			}
		}
		return new Vector<Add>(by_type.values());
	}

	/**
	 * Append every addition for the given host/port pairs to the known_hosts
	 * file, as {@link #plan} describes, under one "# comment" header. Returns
	 * the lines actually added (empty = nothing written).
	 */
	public static Vector<String> apply(File f, Vector<String[]> host_ports, String comment) throws IOException {
		Vector<String> lines = new Vector<String>();
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		for (int x = 0; x < host_ports.size(); x++) {
			String[] hp = host_ports.elementAt(x);
			// Planning against the planned lines too stops a repeated host/port pair from being
			// added twice.
			StringBuilder now = new StringBuilder(text);
			for (int y = 0; y < lines.size(); y++) {
				now.append("\n").append(lines.elementAt(y));
			}
			// hp[1] must parse as an int, or NumberFormatException ends the call before anything
			// is written.
			Vector<Add> add = plan(now.toString(), hp[0], Integer.parseInt(hp[1]));
			for (int y = 0; y < add.size(); y++) {
				lines.addElement(add.elementAt(y).line);
			}
		}
		// Nothing is written, not even the header, so the file is left unchanged.
		if (lines.isEmpty()) {
			return lines;
		}
		StringBuilder b = new StringBuilder();
		RandomAccessFile out = new RandomAccessFile(f, "rw");
		try {
			if (out.length() > 0) {
				// never glue the comment onto a file lacking a trailing newline
				out.seek(out.length() - 1);
				int last = out.read();
				// Checks the last byte so the header never joins the final existing line.
				if (last != '\n' && last != '\r') {
					b.append("\r\n");
				}
			}
			b.append(comment.startsWith("#") ? comment : ("# " + comment)).append("\r\n");
			for (int y = 0; y < lines.size(); y++) {
				b.append(lines.elementAt(y)).append("\r\n");
			}
			// All new text is written at the end of the file in one call, so existing content is
			// never overwritten.
			out.seek(out.length());
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		return lines;
	}
}
