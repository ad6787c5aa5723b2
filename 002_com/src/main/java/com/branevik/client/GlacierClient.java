package com.branevik.client;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * glacier: ("glacier://accessKey:secret@glacier.region.amazonaws.com/vault/"): an AWS Glacier
 * vault. The calls go to the AWS Glacier REST API, signed with AWS Signature Version 4; the
 * setting glacier_endpoint (e.g. "http://127.0.0.1:port") points them elsewhere, glacier_region
 * sets the region (else taken from the host, else us-east-1). Glacier keeps no folders, so the
 * files of a vault are local records (written by writeFs) under the folder in the system
 * property crushmft.glacier_root (./glacier/): "/vault/path" is the record root/vault/path.
 */
public class GlacierClient extends GenericClient {
	String accessKey = "", secretKey = "";

	public GlacierClient(String url, String logHeader, Vector logQueue) {
		super(url, logHeader, logQueue);
	}

	/** username and password are the AWS access key id and secret access key. */
	public String login(String username, String password, String clientid) throws Exception {
		accessKey = username;
		secretKey = password;
		return "success";
	}

	public void close() throws Exception {
	}

	public String getVaultName() {
		String path = new VRL(url).getPath();
		while (path.startsWith("/"))
			path = path.substring(1);
		return path.indexOf("/") >= 0 ? path.substring(0, path.indexOf("/")) : path;
	}

	/** Starts an inventory retrieval job for the vault and returns its id. */
	public String createGetInventoryJob() throws Exception {
		Properties answer = call("POST", "/-/vaults/" + Common.url_encode(getVaultName()) + "/jobs", "{\"Type\":\"inventory-retrieval\",\"Format\":\"JSON\"}");
		return answer.getProperty("x-amz-job-id");
	}

	/** InProgress, Succeeded or Failed. */
	public String getJobStatus(String jobId) throws Exception {
		Properties answer = call("GET", "/-/vaults/" + Common.url_encode(getVaultName()) + "/jobs/" + Common.url_encode(jobId), null);
		return "" + ((JSONObject) JSONValue.parse(answer.getProperty("body"))).get("StatusCode");
	}

	/** The inventory (JSON) a finished inventory job produced. */
	public String downloadInventory(String jobId) throws Exception {
		return call("GET", "/-/vaults/" + Common.url_encode(getVaultName()) + "/jobs/" + Common.url_encode(jobId) + "/output", null).getProperty("body");
	}

	/** Writes the record of an archive (Properties path, archiveId, size) at root/vault/path (path starts with "/"); log, if given, gets a line. */
	public static void writeFs(String root, String vault, Vector log, String path, Properties archive) throws Exception {
		File f = new File(root, vault + path);
		f.getParentFile().mkdirs();
		Common.writeXMLObject(f.getPath(), archive, "archive");
		if (log != null)
			log.addElement("Glacier record " + f.getPath() + " for archive " + archive.getProperty("archiveId"));
	}

	static File local(String path) {
		return new File(System.getProperty("crushmft.glacier_root", "./glacier/"), path);
	}

	public Properties stat(String path) throws Exception {
		File f = local(path);
		if (!f.exists())
			return null;
		String p = ("/" + path).replaceAll("/+", "/");
		if (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		Properties stat = new Properties();
		stat.put("name", f.getName());
		stat.put("path", Common.all_but_last(p));
		stat.put("type", f.isDirectory() ? "DIR" : "FILE");
		stat.put("size", "0");
		if (!f.isDirectory()) {
			Object record = Common.readXMLObject(f.getPath());
			if (!(record instanceof Properties))
				return null;
			stat.put("size", ((Properties) record).getProperty("size", "0"));
			stat.put("archiveId", ((Properties) record).getProperty("archiveId", ""));
		}
		stat.put("modified", "" + f.lastModified());
		stat.put("url", Common.getBaseUrl(url) + Common.url_encode(p.substring(1), "/") + (f.isDirectory() && !p.equals("/") ? "/" : ""));
		return stat;
	}

	/** The records in a folder; below a vault the vault is first asked for (DescribeVault), so a missing vault or a refused key fails here. */
	public Vector list(String path, Vector list) throws Exception {
		String[] parts = path.replaceAll("^/+", "").split("/");
		if (!parts[0].equals(""))
			call("GET", "/-/vaults/" + Common.url_encode(parts[0]), null);
		File[] files = local(path).listFiles();
		for (int x = 0; files != null && x < files.length; x++) {
			Properties stat = stat(path + "/" + files[x].getName());
			if (stat != null)
				list.addElement(stat);
		}
		return list;
	}

	public boolean makedir(String path) throws Exception {
		return local(path).mkdir();
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return local(path).setLastModified(modified);
	}

	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		throw new Exception("Glacier: reading an archive needs an archive retrieval job, which this client does not start.");
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		throw new Exception("Glacier: uploading archives is not supported by this client.");
	}

	public boolean delete(String path) throws Exception {
		throw new Exception("Glacier: deleting archives is not supported by this client.");
	}

	public boolean rename(String from, String to) throws Exception {
		throw new Exception("Glacier: archives cannot be renamed.");
	}

	String endpoint() {
		String e = config.getProperty("glacier_endpoint", "");
		if (!e.equals(""))
			return e.endsWith("/") ? e.substring(0, e.length() - 1) : e;
		VRL vrl = new VRL(url);
		return "https://" + vrl.getHost() + (vrl.u != null && vrl.u.getPort() > 0 ? ":" + vrl.u.getPort() : "");
	}

	String region() {
		String host = "" + new VRL(url).getHost();
		if (!config.getProperty("glacier_region", "").equals(""))
			return config.getProperty("glacier_region");
		if (host.startsWith("glacier.") && host.endsWith(".amazonaws.com"))
			return host.substring("glacier.".length(), host.length() - ".amazonaws.com".length());
		return "us-east-1";
	}

	/** Sends one signed call; answers the body ("body") and the headers, throws on an error answer. */
	Properties call(String method, String path, String body) throws Exception {
		URL u = new java.net.URI(endpoint() + path).toURL();
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amzDate = sdf.format(new Date());
		String host = u.getHost() + (u.getPort() > 0 && u.getPort() != u.getDefaultPort() ? ":" + u.getPort() : "");
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		int timeout = Integer.parseInt(config.getProperty("timeout", "60")) * 1000;
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod(method);
		conn.setRequestProperty("x-amz-date", amzDate);
		conn.setRequestProperty("x-amz-glacier-version", "2012-06-01");
		conn.setRequestProperty("Authorization", authorization(method, u.getPath(), u.getQuery(), host, amzDate, b, accessKey, secretKey, region()));
		log("GLACIER", 2, method + " " + path);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(b);
			out.close();
		}
		int code = conn.getResponseCode();
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (in != null)
			in.close();
		if (code >= 300) {
			Object err = JSONValue.parse(text);
			String msg = err instanceof JSONObject ? ((JSONObject) err).get("code") + ": " + ((JSONObject) err).get("message") : text;
			throw new Exception("Glacier " + method + " " + path + " failed: " + code + " " + msg);
		}
		Properties answer = new Properties();
		answer.put("body", text);
		String jobId = conn.getHeaderField("x-amz-job-id");
		if (jobId != null)
			answer.put("x-amz-job-id", jobId);
		return answer;
	}

	/** The AWS Signature Version 4 Authorization header of a Glacier call (signed: host, x-amz-date, x-amz-glacier-version). */
	static String authorization(String method, String rawPath, String rawQuery, String host, String amzDate, byte[] body, String accessKey, String secretKey, String region) throws Exception {
		String signedHeaders = "host;x-amz-date;x-amz-glacier-version";
		String query = "";
		if (rawQuery != null && !rawQuery.equals("")) {
			String[] pairs = rawQuery.split("&");
			java.util.Arrays.sort(pairs);
			query = String.join("&", pairs);
		}
		String canonical = method + "\n" + Common.url_encode(Common.url_decode(rawPath), "/").replace("%", "%25") + "\n" + query + "\n" + "host:" + host + "\n" + "x-amz-date:" + amzDate + "\n" + "x-amz-glacier-version:2012-06-01\n\n" + signedHeaders + "\n" + PreviewPaths.hex(PreviewPaths.sha256(body), 64);
		String scope = amzDate.substring(0, 8) + "/" + region + "/glacier/aws4_request";
		return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders + ", Signature=" + S3Client.signature(canonical, amzDate, region, "glacier", secretKey);
	}
}
