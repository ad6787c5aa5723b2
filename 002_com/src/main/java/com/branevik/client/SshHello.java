package com.branevik.client;

/**
 * Reads one side's start of an SSH connection, byte by byte as it passes, until its identification line
 * ("SSH-2.0-software comments", RFC 4253 4.2) has arrived. With banners on, the lines a server may send
 * before it are kept in banner; with banners off the first line must be the identification.
 */
public class SshHello {
	static final int MAX = 8192;
	final boolean banners;
	StringBuffer buf = new StringBuffer();
	public String banner = "";
	/** the identification line without its CR LF, null until found (or when it never came) */
	public volatile String line = null;
	public volatile boolean done = false;

	public SshHello(boolean banners) {
		this.banners = banners;
	}

	/** @return true once the identification line is parsed, or once parsing gave up */
	public synchronized boolean feed(byte[] b, int off, int len) {
		for (int x = off; x < off + len && !done; x++) {
			char c = (char) (b[x] & 0xff);
			if (c != '\n') {
				if (c != '\r') buf.append(c);
				if (buf.length() + banner.length() > MAX) done = true;
				continue;
			}
			String s = buf.toString();
			buf.setLength(0);
			if (s.startsWith("SSH-")) {
				line = s;
				done = true;
			} else if (banners) {
				banner += s + "\r\n";
			} else {
				done = true;
			}
		}
		return done;
	}
}
