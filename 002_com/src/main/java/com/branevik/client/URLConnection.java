package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A thin wrapper over HttpURLConnection for cloud calls: getInputStream hands back the error body
 * of a failed answer instead of throwing, and the time the request body was fully written is kept.
 */
public class URLConnection {
	final String url;
	HttpURLConnection urlc;
	String method = "GET";
	final Properties headers = new Properties();
	boolean resend = true;
	boolean body_started = false;
	long body_sent = 0L;

	public URLConnection(String url) throws IOException {
		this.url = url;
		urlc = open();
	}

	HttpURLConnection open() throws IOException {
		HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
		c.setRequestMethod(method);
		for (String k : headers.stringPropertyNames())
			c.setRequestProperty(k, headers.getProperty(k));
		return c;
	}

	public void setRequestMethod(String method) throws IOException {
		this.method = method;
		urlc.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String val) {
		headers.put(key, val);
		urlc.setRequestProperty(key, val);
	}

	/** Whether a request that failed before any answer, with no body sent yet, is sent once more. */
	public void setResendOnFailure(boolean resend) {
		this.resend = resend;
	}

	/** The request body; closing it marks the body as sent. */
	public OutputStream getOutputStream() throws IOException {
		body_started = true;
		urlc.setDoOutput(true);
		return new FilterOutputStream(urlc.getOutputStream()) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				body_sent = System.currentTimeMillis();
			}
		};
	}

	/** When the request body was fully written (System time), or 0 when unknown. */
	public long getBodySentTime() {
		return body_sent;
	}

	/** The answer body, or for a failed answer its error body (empty when there is none). */
	public InputStream getInputStream() throws IOException {
		int code;
		try {
			code = urlc.getResponseCode();
		} catch (IOException e) {
			if (!resend || body_started)
				throw e;
			resend = false;
			urlc.disconnect();
			urlc = open();
			code = urlc.getResponseCode();
		}
		if (code >= 400 || code < 0) {
			InputStream err = urlc.getErrorStream();
			return err != null ? err : new ByteArrayInputStream(new byte[0]);
		}
		return urlc.getInputStream();
	}

	public int getResponseCode() throws IOException {
		return urlc.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return urlc.getResponseMessage();
	}

	public String getHeaderField(String name) {
		return urlc.getHeaderField(name);
	}

	public void disconnect() {
		urlc.disconnect();
	}

	/** Reads the whole stream as UTF-8 text and closes it; null gives "". */
	public static String consumeResponse(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			in.transferTo(baos);
		} finally {
			in.close();
		}
		return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}
}
