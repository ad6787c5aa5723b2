/*
 * Static helpers shared by the clients. They cover level-filtered logging to standard output,
 * running processes and setting up a Windows service through sc, reversible password hiding, URL
 * and path string handling, glob and regex matching, stream and file copying, and TLS socket
 * settings. readXMLObject and writeXMLObject form a pair: writeXMLNode tags each Properties or
 * Vector element with a type attribute, and readXMLNode rebuilds the containers from that
 * attribute, with everything else read back as text. getClient picks a GenericClient subclass from
 * the URL scheme.
 */
package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared helpers used by all parts: logging, the XML prefs format, URL and search helpers, stream
 * copying and small platform checks.
 */
public class Common {
	/**
	 * A process-wide Properties map. Nothing in this class reads or writes it.
	 */
	public static Properties System2 = new Properties();
	/**
	 * SimpleDateFormat keeps mutable state, so log locks on this shared instance while formatting.
	 */
	static SimpleDateFormat log_sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	public Common() {
	}

	public static boolean logs(int level) {
		// A message is kept when its level is at or below branevik.log_level, which defaults to
		// "0", so by default only level 0 is printed. The property is parsed on every call, and a
		// non-numeric value throws NumberFormatException.
		return level <= Integer.parseInt(System.getProperty("branevik.log_level", "0"));
	}

	public static void log(String tag, int level, Object msg) {
		if (!logs(level))
			return;
		String s;
		// A Throwable is printed with its full stack trace rather than just its toString text.
		if (msg instanceof Throwable) {
			java.io.StringWriter sw = new java.io.StringWriter();
			((Throwable) msg).printStackTrace(new java.io.PrintWriter(sw));
			s = sw.toString().trim();
		} else {
			s = String.valueOf(msg);
		}
		synchronized (log_sdf) {
			System.out.println(log_sdf.format(new Date()) + "|" + tag + "|" + s);
		}
	}

	public static void log(String tag, int level, Throwable e) {
		// The cast to Object sends the call to the general overload. Without it, this method would
		// call itself forever.
		log(tag, level, (Object) e);
	}

	public static boolean machine_is_windows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean machine_is_x() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public static void install_windows_service(int memory_mb, String name, String jar) {
		if (!machine_is_windows()) {
			log("SERVER", 0, "Installing the Windows service " + name + " is not supported on this platform.");
			return;
		}
		try {
			// sc gets a quoted java.exe path from java.home, a heap limit of memory_mb and the
			// canonical jar path, with start=auto. The tool's output is logged, and failures are
			// logged rather than thrown.
			log("SERVER", 0, exec(new String[] { "sc", "create", name, "binPath=", "\"" + System.getProperty("java.home") + "\\bin\\java.exe\" -Xmx" + memory_mb + "m -jar \"" + new File(jar).getCanonicalPath() + "\"", "start=", "auto" }));
		} catch (Exception e) {
			log("SERVER", 0, e);
		}
	}

	public static void remove_windows_service(String name, String jar) {
		if (!machine_is_windows()) {
			log("SERVER", 0, "Removing the Windows service " + name + " is not supported on this platform.");
			return;
		}
		try {
			// The service is stopped before it is deleted. The output of each step is logged.
			log("SERVER", 0, exec(new String[] { "sc", "stop", name }));
			log("SERVER", 0, exec(new String[] { "sc", "delete", name }));
		} catch (Exception e) {
			log("SERVER", 0, e);
		}
	}

	/** Asks the desktop to bring this application's window to the front, where it supports that. */
	public static void activateFront() {
		if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.APP_REQUEST_FOREGROUND))
			java.awt.Desktop.getDesktop().requestForeground(false);
	}

	public static String exec(String[] cmd) throws Exception {
		// Merging stderr into stdout lets one read drain both, so the child cannot stall on a full
		// error pipe while only stdout is read.
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The output is read to its end before waitFor. streamCopier closes both streams here.
		streamCopier(proc.getInputStream(), baos, false, true, true);
		proc.waitFor();
		// The output is decoded with the platform default charset.
		return new String(baos.toByteArray());
	}

	/** Reversibly hides a stored password (encrypt=true) or reveals it again (encrypt=false). */
	public static String encryptDecrypt(String s, boolean encrypt) {
		if (s == null || s.equals(""))
			return "";
		try {
			// The AES-128 key is the first 16 bytes of the SHA-256 digest of a constant string, so
			// encrypt and decrypt always derive the same key. ECB mode needs no IV.
			byte[] key = MessageDigest.getInstance("SHA-256").digest("branevik.prefs".getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
			if (encrypt)
				return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
			return new String(c.doFinal(Base64.getDecoder().decode(s.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64, wrong padding or a wrong key all surface as IllegalArgumentException.
			// Null or empty input returns "" in both directions.
			throw new IllegalArgumentException("Not an encrypted value.", e);
		}
	}

	public static String replace_str(String master, String search, String replace) {
		// An empty search string returns master unchanged, because String.replace with "" would
		// insert the replacement between every character.
		if (master == null || search == null || search.equals(""))
			return master;
		return master.replace(search, replace == null ? "" : replace);
	}

	public static String makeBoundary(int len) {
		// Each character is drawn by SecureRandom from these 62 letters and digits.
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom r = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < len; x++)
			sb.append(chars.charAt(r.nextInt(chars.length())));
		return sb.toString();
	}

	/**
	 * Matches value against pattern: "REGEX:" starts a regular expression (the whole value must
	 * match, "." spans lines), anything else is a glob where "*" is any run of characters and "?"
	 * one character. A pattern of "*" matches everything in either form.
	 */
	public static boolean do_search(String pattern, String value, boolean ignoreCase, int start) {
		if (pattern == null || value == null)
			return false;
		if (pattern.toUpperCase().startsWith("REGEX:")) {
			String p = pattern.substring("REGEX:".length());
			// A bare "*" is not a valid regular expression, so "REGEX:*" is caught here and
			// matches everything. The start argument is not used by either branch.
			if (p.equals("*"))
				return true;
			return Pattern.compile(p, Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0)).matcher(value).matches();
		}
		StringBuffer re = new StringBuffer();
		for (int x = 0; x < pattern.length(); x++) {
			char c = pattern.charAt(x);
			if (c == '*')
				re.append(".*");
			else if (c == '?')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0)).matcher(value).matches();
	}

	/** Decodes %XX sequences (UTF-8); "+" and malformed sequences stay as they are. */
	public static String url_decode(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			// Both hex digits must be present and valid. "%41" becomes "A", while "a%2" and "%zz"
			// stay as written.
			if (c == '%' && x + 2 < s.length() && Character.digit(s.charAt(x + 1), 16) >= 0 && Character.digit(s.charAt(x + 2), 16) >= 0) {
				// Decoded bytes are collected before conversion, so a multi-byte sequence such as
				// "%C3%A9" turns into one character.
				out.write(Integer.parseInt(s.substring(x + 1, x + 3), 16));
				x += 2;
			} else {
				// Plain characters are re-encoded as UTF-8 so they can sit in the same byte buffer
				// as the decoded escapes.
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String url_encode(String s) {
		return url_encode(s, "");
	}

	/** Percent-encodes all but the unreserved characters and those in safe. */
	public static String url_encode(String s, String safe) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			// The loop works on UTF-8 bytes. Non-ASCII bytes are at least 128 and are always
			// escaped, and the c < 128 check keeps safe from letting them through. With safe "/",
			// "a b/é" becomes "a%20b/%C3%A9".
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0 || (c < 128 && safe.indexOf(c) >= 0))
				sb.append(c);
			else
				sb.append('%').append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** Everything up to and including the last "/" (a trailing "/" is not counted). */
	public static String all_but_last(String s) {
		if (s == null)
			return s;
		// A trailing "/" is dropped before searching. "/a/b/" gives "/a/", and "name" with no
		// slash gives "".
		String t = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		return t.substring(0, t.lastIndexOf("/") + 1);
	}

	/** The last path element, with its trailing "/" if it has one. */
	public static String last(String s) {
		if (s == null)
			return s;
		// For "/a/b/" this gives "b/".
		return s.substring(all_but_last(s).length());
	}

	/** Resolves "." and ".." path elements after the scheme and host of a URL or in a path. */
	public static String dots(String s) {
		if (s == null)
			return s;
		int start = 0;
		// In a URL, the path starts at the first "/" after "://". A URL with no path is returned
		// unchanged.
		if (s.indexOf("://") >= 0) {
			start = s.indexOf("/", s.indexOf("://") + 3);
			if (start < 0)
				return s;
		}
		String path = s.substring(start);
		Vector parts = new Vector();
		// The -1 limit keeps empty pieces, so the leading "" of an absolute path and a trailing
		// "/" both survive.
		String[] p = path.split("/", -1);
		for (int x = 0; x < p.length; x++) {
			if (p[x].equals(".")) {
				// A trailing "." or ".." adds an empty element so that the result still ends in
				// "/".
				if (x == p.length - 1)
					parts.addElement("");
			} else if (p[x].equals("..")) {
				// The first element is never removed, so ".." cannot climb above the root.
				// "/a/b/../c" gives "/a/c", and "/a/.." gives "/".
				if (parts.size() > 1)
					parts.removeElementAt(parts.size() - 1);
				if (x == p.length - 1)
					parts.addElement("");
			} else {
				parts.addElement(p[x]);
			}
		}
		StringBuffer sb = new StringBuffer(s.substring(0, start));
		for (int x = 0; x < parts.size(); x++)
			sb.append(x == 0 ? "" : "/").append(parts.elementAt(x));
		return sb.toString();
	}

	/** The URL up to and including the first "/" after its host, e.g. "s3://k:s@host:9000/". */
	public static String getBaseUrl(String url) {
		if (url == null || url.indexOf("://") < 0)
			return url;
		int slash = url.indexOf("/", url.indexOf("://") + 3);
		if (url.indexOf("@") > url.indexOf("://") && (slash < 0 || url.lastIndexOf("@") > slash))
			slash = url.indexOf("/", url.lastIndexOf("@"));
		return slash < 0 ? url + "/" : url.substring(0, slash + 1);
	}

	public static void streamCopier(InputStream in, OutputStream out, boolean async) throws IOException {
		streamCopier(in, out, async, true, true);
	}

	public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean closeInput, boolean closeOutput) throws IOException {
		streamCopier(null, null, in, out, async, closeInput, closeOutput);
	}

	/** Copies in to out, on a worker thread when async; the first two arguments are unused here. */
	public static void streamCopier(Object session, Object tracker, final InputStream in, final OutputStream out, boolean async, final boolean closeInput, final boolean closeOutput) throws IOException {
		if (async) {
			// In async mode the method returns at once. Copy errors are then only logged at level
			// 2 and never reach the caller.
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						streamCopier(null, null, in, out, false, closeInput, closeOutput);
					} catch (IOException e) {
						log("SERVER", 2, e);
					}
				}
			}, "streamCopier");
			return;
		}
		try {
			byte[] b = new byte[32768];
			int bytes_read = 0;
			while ((bytes_read = in.read(b)) >= 0) {
				out.write(b, 0, bytes_read);
				// Output is flushed whenever the input has nothing more ready. Data then does not
				// wait in out's buffer while the next read blocks, as it can with a process or
				// socket.
				if (bytes_read > 0 && in.available() == 0)
					out.flush();
			}
			out.flush();
		} finally {
			// Errors from closing the input are ignored. Errors from closing the output still
			// propagate.
			if (closeInput)
				try {
					in.close();
				} catch (IOException e) {
				}
			if (closeOutput)
				out.close();
		}
	}

	public static void copy(String src, String dst, boolean overwrite) throws IOException {
		// When overwrite is false, an existing destination is skipped silently.
		if (!overwrite && new File(dst).exists())
			return;
		streamCopier(new FileInputStream(src), new FileOutputStream(dst), false, true, true);
	}

	/** Zips the files named by the items' "url" (file: URLs), each stored by its path below root. */
	public static void zip(String root, Vector items, String out_path) throws Exception {
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out_path));
		try {
			for (int x = 0; x < items.size(); x++) {
				File f = new File(new URI(((Properties) items.elementAt(x)).getProperty("url")));
				// The entry name is the canonical path with forward slashes. root is stripped only
				// on an exact prefix match, so root must be given in that same form.
				String name = f.getCanonicalPath().replace('\\', '/');
				if (name.startsWith(root))
					name = name.substring(root.length());
				zout.putNextEntry(new ZipEntry(name));
				// The zip stream is left open so the following entries can be written to it.
				streamCopier(new FileInputStream(f), zout, false, true, false);
				zout.closeEntry();
			}
		} finally {
			zout.close();
		}
	}

	public static void configureSSLTLSSocket(Socket sock, String protocols) {
		if (sock instanceof SSLSocket && protocols != null && !protocols.trim().equals("")) {
			Vector enabled = new Vector();
			String[] supported = ((SSLSocket) sock).getSupportedProtocols();
			// Only listed protocols that the socket supports are enabled. If none match, the
			// socket keeps its current protocols.
			String[] wanted = protocols.split(",");
			for (int x = 0; x < wanted.length; x++)
				for (int xx = 0; xx < supported.length; xx++)
					if (supported[xx].equalsIgnoreCase(wanted[x].trim()))
						enabled.addElement(supported[xx]);
			if (enabled.size() > 0)
				((SSLSocket) sock).setEnabledProtocols((String[]) enabled.toArray(new String[0]));
		}
	}

	/** Limits the enabled cipher suites to the comma-separated list; an empty list keeps the defaults. */
	public static void setEnabledCiphers(String ciphers, SSLSocket sock, SSLServerSocket serverSock) {
		if (ciphers == null || ciphers.trim().equals(""))
			return;
		String[] list = ciphers.split(",");
		for (int x = 0; x < list.length; x++)
			list[x] = list[x].trim();
		if (sock != null)
			sock.setEnabledCipherSuites(list);
		if (serverSock != null)
			serverSock.setEnabledCipherSuites(list);
	}

	/**
	 * Reads what writeXMLObject wrote: nested Properties and Vectors of Strings, Properties and
	 * Vectors. Null when the file is missing or unreadable.
	 */
	public static Object readXMLObject(String path) {
		try {
			if (!new File(path).exists())
				return null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			// DOCTYPE declarations are refused, so a file that has one fails to parse and the
			// method returns null.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new File(path));
			return readXMLNode(doc.getDocumentElement());
		} catch (Exception e) {
			log("SERVER", 1, e);
			return null;
		}
	}

	static Object readXMLNode(Element el) {
		String type = el.getAttribute("type");
		// Any element without a container type comes back as its text. All leaf values therefore
		// return as Strings, whatever type they were written from.
		if (!type.equals("properties") && !type.equals("vector"))
			return el.getTextContent();
		Object o = type.equals("properties") ? new Properties() : new Vector();
		NodeList kids = el.getChildNodes();
		for (int x = 0; x < kids.getLength(); x++) {
			Node n = kids.item(x);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element kid = (Element) n;
			Object val = readXMLNode(kid);
			if (o instanceof Vector)
				((Vector) o).addElement(val);
			else
				((Properties) o).put(kid.hasAttribute("key") ? kid.getAttribute("key") : kid.getTagName(), val);
		}
		return o;
	}

	public static void writeXMLObject(String path, Object obj, String root) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(writeXMLNode(doc, root, obj));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The whole document is built in memory first, so a transform failure leaves an
			// existing file at path untouched.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(baos));
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(baos.toByteArray());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Parser and transformer errors are wrapped so callers only see IOException.
			throw new IOException(e);
		}
	}

	static Element writeXMLNode(Document doc, String name, Object obj) {
		// A key that is not a valid XML name, or that begins with the reserved "xml", is written
		// as an "item" element holding the key in an attribute. For example, "2fa" becomes <item
		// key="2fa">.
		boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_.-]*") && !name.toLowerCase().startsWith("xml");
		Element el = doc.createElement(plain ? name : "item");
		if (!plain)
			el.setAttribute("key", name);
		if (obj instanceof Properties) {
			el.setAttribute("type", "properties");
			Enumeration keys = ((Properties) obj).keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				el.appendChild(writeXMLNode(doc, key.toString(), ((Properties) obj).get(key)));
			}
		} else if (obj instanceof Vector) {
			el.setAttribute("type", "vector");
			Vector v = (Vector) obj;
			for (int x = 0; x < v.size(); x++)
				el.appendChild(writeXMLNode(doc, (plain ? name : "item") + "_subitem", v.elementAt(x)));
		} else {
			// Leaf values are written with String.valueOf, so a null value is stored as the text
			// "null".
			el.setTextContent(String.valueOf(obj));
		}
		return el;
	}

	/**
	 * A client for url: memory: (MemoryClient), file: (FileClient), glacier: (GlacierClient), s3: (S3CrushClient).
	 * Any other scheme is refused.
	 */
	public static GenericClient getClient(String url, String logHeader, Vector log) {
		String scheme = url == null || url.indexOf(":") < 0 ? "" : url.substring(0, url.indexOf(":")).toLowerCase();
		if (scheme.equals("memory"))
			return new MemoryClient(url, logHeader, log);
		if (scheme.equals("file"))
			return new FileClient(url, logHeader, log);
		if (scheme.equals("glacier"))
			return new GlacierClient(url, logHeader, log);
		if (scheme.equals("s3"))
			return new S3CrushClient(url, logHeader, log);
		throw new IllegalArgumentException("No client for this kind of url: " + (url == null ? "null" : new VRL(url).safe()));
	}

	/** The plain client for url, as getClient gives it; name is not used. */
	public static GenericClient getClientReplication(String url, String logHeader, Vector log, String name) {
		return getClient(url, logHeader, log);
	}
}
