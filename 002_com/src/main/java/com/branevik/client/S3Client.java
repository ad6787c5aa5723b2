package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The S3 REST core: path-style requests signed with AWS Signature V4 over the JDK's HTTP client,
 * the multipart upload calls S3UploadOutputStream makes, stat items for listings, and the
 * list_cache / stat_cache of this login. Paths are "/bucket/key". The endpoint is the client url's
 * host and port (s3://key:secret@host:port/), over https unless s3_ssl is false; s3_region names
 * the signing region (default us-east-1).
 */
public abstract class S3Client extends GenericClient {
	public static Object s3_buffer_lock = new Object();
	static HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(30)).build();

	public SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
	public SimpleDateFormat dd = new SimpleDateFormat("dd");
	public SimpleDateFormat yyyy = new SimpleDateFormat("yyyy");
	Properties caches = new Properties();
	String accessKey = "";
	String secretKey = "";

	public S3Client(String url, String logHeader, Vector logQueue) {
		super(url, logHeader, logQueue);
	}

	/** The "list_cache" (folder path to {o: Vector of stat items}) or "stat_cache" (path to stat item). */
	public Properties get_cache_item(String name) {
		synchronized (caches) {
			if (!caches.containsKey(name))
				caches.put(name, new Properties());
			return (Properties) caches.get(name);
		}
	}

	public static Properties parseStat(String line) throws Exception {
		return parseStat(line, false);
	}

	/** A stat item for path ("/bucket/key", "/" ending for folders). */
	Properties item(String path, long size, long modified, boolean dir) throws Exception {
		Date d = new Date(modified);
		Properties stat = parseStat(new StringBuffer(dir ? "drwxrwxrwx" : "-rwxrwxrwx").append("   1    owner   group   ").append(size).append("   ").append(yyyyMMddHHmmss.format(d)).append("   ").append(dd.format(d)).append(" ").append(yyyy.format(d)).append(" ").append(path).toString());
		stat.put("url", url + path.substring(1));
		return stat;
	}

	/** Starts a multipart upload of path and returns its upload id. */
	public String startUpload(String path) throws IOException {
		return text(xml(request("POST", path, "uploads=", new byte[0], null, null).body()).getDocumentElement(), "UploadId");
	}

	/**
	 * Uploads buf as part partNumber of uploadId and notes its ETag in parts' element slot (from 1);
	 * with empty set, path is stored as an empty object instead. The part is added to done when it
	 * ends, also when it fails (so writers waiting on done go on); a failure is noted in the part
	 * as "error" and thrown.
	 */
	public void flushNow(Vector done, ByteArrayOutputStream buf, Vector parts, String uploadId, String path, int partNumber, int slot, boolean empty) throws IOException {
		Properties part = (Properties) parts.elementAt(slot - 1);
		try {
			if (empty) {
				request("PUT", path, "", new byte[0], null, null).body().close();
				part.put("empty", "true");
			} else {
				HttpResponse<InputStream> r = request("PUT", path, "partNumber=" + partNumber + "&uploadId=" + Common.url_encode(uploadId), buf.toByteArray(), null, null);
				r.body().close();
				part.put("etag", r.headers().firstValue("ETag").orElse(""));
			}
			part.put("part_number", String.valueOf(partNumber));
		} catch (IOException e) {
			part.put("error", String.valueOf(e.getMessage()));
			throw e;
		} finally {
			done.addElement(part);
		}
	}

	/**
	 * Completes uploadId from the ETags in parts. When a part failed or never ended, the upload is
	 * aborted (no object appears) and that error thrown; an empty stream, already stored by
	 * flushNow, just has its upload aborted.
	 */
	public void finishUpload(Vector parts, String path, String uploadId) throws IOException {
		String error = null;
		StringBuffer body = new StringBuffer("<CompleteMultipartUpload>");
		for (int x = 0; x < parts.size() && error == null; x++) {
			Properties p = (Properties) parts.elementAt(x);
			if (p.containsKey("error"))
				error = p.getProperty("error");
			else if (!p.containsKey("etag") && !p.containsKey("empty"))
				error = "S3 upload of " + path + ": part " + (x + 1) + " did not finish.";
			else if (p.containsKey("etag"))
				body.append("<Part><PartNumber>").append(p.getProperty("part_number")).append("</PartNumber><ETag>").append(p.getProperty("etag")).append("</ETag></Part>");
		}
		String query = "uploadId=" + Common.url_encode(uploadId);
		if (error != null || body.indexOf("<Part>") < 0) {
			try {
				request("DELETE", path, query, null, null, null).body().close();
			} catch (IOException e) {
				if (error == null)
					throw e;
				log("S3_CLIENT", 1, "Abort of " + path + " failed: " + e.getMessage());
			}
			if (error != null)
				throw new IOException(error);
		} else {
			Element reply = xml(request("POST", path, query, body.append("</CompleteMultipartUpload>").toString().getBytes(StandardCharsets.UTF_8), null, null).body()).getDocumentElement();
			// A completion can fail after the 200 status line, with an Error document as its body.
			if (reply.getNodeName().equals("Error"))
				throw new IOException("S3 " + text(reply, "Code") + ": " + text(reply, "Message"));
		}
		statsChanged();
	}

	/**
	 * Sends a signed request for path ("/bucket/key") with query (encoded pairs) and body (null:
	 * none); range and copySource (x-amz-copy-source) when not null. Throws the server's error.
	 */
	HttpResponse<InputStream> request(String method, String path, String query, byte[] body, String range, String copySource) throws IOException {
		VRL vrl = new VRL(url);
		boolean ssl = !config.getProperty("s3_ssl", "true").equals("false");
		int port = vrl.u.getPort();
		String host = vrl.getHost() + (port < 0 || port == (ssl ? 443 : 80) ? "" : ":" + port);
		String canonPath = Common.url_encode(path, "/");
		String[] pairs = query.equals("") ? new String[0] : query.split("&");
		java.util.Arrays.sort(pairs);
		String canonQuery = String.join("&", pairs);
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amzDate = f.format(new Date());
		String region = config.getProperty("s3_region", "us-east-1");
		String scope = amzDate.substring(0, 8) + "/" + region + "/s3/aws4_request";
		String hash = PreviewPaths.hex(PreviewPaths.sha256(body == null ? new byte[0] : body), 64);
		String signedHeaders = "host;x-amz-content-sha256;" + (copySource == null ? "" : "x-amz-copy-source;") + "x-amz-date";
		String canon = method + "\n" + canonPath + "\n" + canonQuery + "\nhost:" + host + "\nx-amz-content-sha256:" + hash + "\n" + (copySource == null ? "" : "x-amz-copy-source:" + copySource + "\n") + "x-amz-date:" + amzDate + "\n\n" + signedHeaders + "\n" + hash;
		try {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create((ssl ? "https://" : "http://") + host + canonPath + (canonQuery.equals("") ? "" : "?" + canonQuery)));
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			b.header("x-amz-date", amzDate).header("x-amz-content-sha256", hash);
			b.header("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature(canon, amzDate, region, "s3", secretKey));
			if (copySource != null)
				b.header("x-amz-copy-source", copySource);
			if (range != null)
				b.header("Range", range);
			log("S3_CLIENT", 2, method + " " + path + (query.equals("") ? "" : "?" + query));
			HttpResponse<InputStream> r = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
			if (r.statusCode() < 300)
				return r;
			String err = "";
			try {
				Element e = xml(r.body()).getDocumentElement();
				err = " " + text(e, "Code") + ": " + text(e, "Message");
			} catch (IOException e) {
			}
			throw new IOException("S3 " + r.statusCode() + err + " (" + method + " " + path + ")");
		} catch (InterruptedException e) {
			throw new InterruptedIOException(e.getMessage());
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static Document xml(InputStream in) throws IOException {
		try (in) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	static String text(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
	}

	/** The AWS Signature Version 4 signature of a canonical request to service in region, made at amzDate (yyyyMMdd'T'HHmmss'Z'). */
	static String signature(String canon, String amzDate, String region, String service, String secretKey) throws java.security.GeneralSecurityException {
		String scope = amzDate.substring(0, 8) + "/" + region + "/" + service + "/aws4_request";
		String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + PreviewPaths.hex(PreviewPaths.sha256(canon.getBytes(StandardCharsets.UTF_8)), 64);
		byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), amzDate.substring(0, 8));
		key = hmac(hmac(hmac(key, region), service), "aws4_request");
		return PreviewPaths.hex(hmac(key, toSign), 64);
	}

	static byte[] hmac(byte[] key, String s) throws java.security.GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
	}
}
