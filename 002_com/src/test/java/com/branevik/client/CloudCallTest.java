/*
 * Tests CloudCall's retries, back-off, token renewal and error reporting against a loopback HTTP
 * server whose handler answers each request from a queue of canned replies and records what it
 * received. Each CloudCall made by call() records its waits instead of sleeping and uses dice
 * fixed at 0.5, so back-off times are exact. Put counts opens and renewals and can be marked
 * cancelled. The static helpers maxRetries, downloadBody, range, what and secretKey are checked
 * directly.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** CloudCall against a loopback HTTP server that plays the cloud with queued answers. */
class CloudCallTest {
	HttpServer server;
	/** {code, body, header, value, ...}; the last one is repeated. */
	final Vector<Object[]> answers = new Vector<>();
	/** "METHOD Authorization body" per request. */
	final Vector<String> seen = new Vector<>();
	final Vector<Long> slept = new Vector<>();

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + body);
			// The size check removes every answer but the last, so extra retries keep getting the
			// final one.
			Object[] a = answers.size() > 1 ? answers.remove(0) : answers.get(0);
			for (int x = 2; x < a.length; x += 2)
				ex.getResponseHeaders().add((String) a[x], (String) a[x + 1]);
			byte[] b = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
			ex.sendResponseHeaders((Integer) a[0], b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/bucket/a.txt";
	}

	CloudCall call(CloudCall.Provider p) {
		CloudCall c = new CloudCall(null, p);
		// Waits go into slept rather than being taken, so tests stay fast and can sum the
		// back-off.
		c.sleeper = ms -> slept.add(ms);
		// A fixed draw of 0.5 makes each back-off exactly half its ceiling.
		c.dice = () -> 0.5;
		return c;
	}

	long slept() {
		long n = 0;
		for (Long l : slept)
			n += l;
		return n;
	}

	/** A PUT with a bearer token and a body; the token can be renewed. */
	class Put extends CloudCall.Request {
		String token = "old";
		int renewals = 0, opens = 0;
		boolean cancel = false;

		/**
		 * open runs once per attempt and reads token at that moment, so a retry after renewAuth
		 * carries the new token.
		 */
		public URLConnection open(int attempt) throws Exception {
			opens++;
			URLConnection u = new URLConnection(url());
			u.setRequestMethod("PUT");
			u.setRequestProperty("Authorization", "Bearer " + token);
			return u;
		}

		public void send(URLConnection u) throws Exception {
			OutputStream out = u.getOutputStream();
			out.write("data".getBytes());
			out.close();
		}

		public boolean renewAuth() throws Exception {
			renewals++;
			token = "new";
			return true;
		}

		public boolean cancelled() {
			return cancel;
		}
	}

	@Test
	void retriesAFailedCallUntilItSucceeds() throws Exception {
		answers.add(new Object[] { 503, "" });
		answers.add(new Object[] { 200, "ok" });
		// The 503 is retried and the 200 that follows ends the call.
		CloudCall.Response r = call(CloudCall.GENERIC).run("UPLOAD", "/a.txt", null, 0, new Put());
		assertEquals(200, r.code);
		assertEquals("ok", r.body);
		assertEquals(2, r.attempts);
		assertEquals("PUT Bearer old data", seen.get(1), "the body is sent again on the retry");
		assertEquals(500L, slept(), "half of the first THROTTLED ceiling of 1000 ms");

		// Google's rate-limit 403 is backed off like a 429.
		answers.clear();
		slept.clear();
		answers.add(new Object[] { 403, "{\"error\":{\"errors\":[{\"reason\":\"rateLimitExceeded\"}],\"code\":403}}" });
		answers.add(new Object[] { 200, "" });
		r = call(CloudCall.GDRIVE).run("UPLOAD", "/a.txt", null, 0, new Put());
		assertEquals(200, r.code);
		assertEquals(500L, slept());

		// A cancelled call stops retrying and hands back the last answer.
		answers.clear();
		answers.add(new Object[] { 503, "busy" });
		Put cancelled = new Put();
		cancelled.cancel = true;
		r = call(CloudCall.GENERIC).run("UPLOAD", "/a.txt", null, 0, cancelled);
		assertEquals(503, r.code);
		// The call stops after the first open, but the answer is still marked retryable.
		assertTrue(r.retryable);
		assertEquals(1, cancelled.opens);
	}

	@Test
	void retryCountComesFromTheConfig() {
		Properties config = new Properties();
		config.put("cloud_max_retries", "2");
		// A value of 250 is capped at 100.
		assertEquals(2, CloudCall.maxRetries(config));
		config.put("cloud_max_retries", "250");
		assertEquals(100, CloudCall.maxRetries(config));
		config.put("cloud_max_retries", "abc");
		// A config value that is not a number falls back to the crushmft.cloud_max_retries system
		// property; finally clears it so later tests are unaffected.
		System.setProperty("crushmft.cloud_max_retries", "3");
		try {
			assertEquals(3, CloudCall.maxRetries(config));
		} finally {
			System.clearProperty("crushmft.cloud_max_retries");
		}
		// With a null config and no property set, the count is 6.
		assertEquals(6, CloudCall.maxRetries(null));
	}

	@Test
	void honoursRetryAfter() throws Exception {
		long now = 1700000000000L;
		String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(now + 3000).atZone(ZoneOffset.UTC));
		answers.add(new Object[] { 429, "", "Retry-After", "2" });
		answers.add(new Object[] { 503, "", "Retry-After", date });
		answers.add(new Object[] { 503, "", "Retry-After", "120" });
		answers.add(new Object[] { 200, "" });
		CloudCall c = call(CloudCall.GENERIC);
		// The clock is fixed, so the date-valued Retry-After, set 3 s after now, works out to
		// exactly 3000 ms.
		c.clock = () -> now;
		CloudCall.Response r = c.run("UPLOAD", "/a.txt", null, 0, new Put());
		assertEquals(200, r.code);
		assertEquals(4, r.attempts);
		// 2 s, then until the date, then 120 s cut to the most a server may ask for.
		assertEquals(2000L + 3000L + 60000L, slept());
		assertTrue(slept.stream().allMatch(ms -> ms <= 250), "slept in slices so a cancel is seen");
	}

	@Test
	void renewsAnExpiredTokenOnceThenFails() throws Exception {
		// Every request gets this expired-token 401, so the retry after renewal fails the same
		// way.
		answers.add(new Object[] { 401, "{\"error_summary\":\"expired_access_token/..\",\"error\":{\".tag\":\"expired_access_token\"}}" });
		Put put = new Put();
		CloudCall c = call(CloudCall.DROPBOX);
		CloudCall.Response r = c.run("LIST", "/", null, 0, put);
		assertEquals(401, r.code);
		assertEquals(1, put.renewals);
		// The original request plus exactly one request after the renewal.
		assertEquals(2, seen.size());
		assertTrue(seen.get(1).startsWith("PUT Bearer new"));
		// failure turns the final 401 into a CloudFailure whose message starts with
		// BAD_CREDENTIALS.
		IOException e = c.failure("Login", "/", r);
		assertTrue(e.getMessage().startsWith(CloudCall.BAD_CREDENTIALS), e.getMessage());
		assertEquals(401, ((CloudCall.CloudFailure) e).code);

		// A renewal that fails replaces the 401.
		Put broken = new Put() {
			public boolean renewAuth() throws Exception {
				throw new IOException("token endpoint down");
			}
		};
		// The exception from renewAuth leaves run in place of the 401 answer.
		assertThrows(IOException.class, () -> c.run("LIST", "/", null, 0, broken), "token endpoint down");
	}

	@Test
	void errorAnswersBecomeCloudFailuresWithHintsAndMaskedSecrets() throws Exception {
		// The request id is taken from the x-ms-request-id header, and the 403 is not retried.
		answers.add(new Object[] { 403, "<?xml version=\"1.0\"?><Error><Code>AuthenticationFailed</Code><Message>Server failed to authenticate the request. Time: now</Message></Error>",
				"x-ms-error-code", "AuthenticationFailed", "x-ms-request-id", "req-1" });
		CloudCall azure = call(CloudCall.AZURE);
		// The sig value in the query must be masked in any failure text.
		String sas = "/c/a.txt?sv=2022-11-02&sig=SeCrEt123";
		CloudCall.Response r = azure.run("DOWNLOAD", sas, null, 0, new Put());
		assertEquals(1, r.attempts, "a 403 is final");
		assertEquals("req-1", r.request_id);
		CloudCall.CloudFailure f = (CloudCall.CloudFailure) azure.failure("Download", sas, r);
		assertEquals(403, f.code);
		assertTrue(f.getMessage().contains("the account key is wrong"), f.getMessage());
		// Only the first sentence of the Message element appears, in parentheses; "Time: now" is
		// dropped.
		assertTrue(f.getMessage().contains("(Server failed to authenticate the request.)"), f.getMessage());
		assertFalse(f.getMessage().contains("SeCrEt123"), f.getMessage());

		// A refused token request carries its answer in the exception text.
		f = (CloudCall.CloudFailure) call(CloudCall.GDRIVE).tokenFailure("/",
				new IOException("{\"error\":\"invalid_client\",\"error_description\":\"Unauthorized client_secret=Sh0wMe\"}"));
		assertTrue(f.getMessage().startsWith(CloudCall.BAD_CREDENTIALS), f.getMessage());
		assertTrue(f.getMessage().contains("client ID or client secret is wrong"), f.getMessage());
		assertFalse(f.getMessage().contains("Sh0wMe"), f.getMessage());

		answers.clear();
		answers.add(new Object[] { 409, "{\"error_summary\":\"path/insufficient_space/..\",\"user_message\":{\"text\":\"No space left. Free some up.\"}}" });
		CloudCall dropbox = call(CloudCall.DROPBOX);
		dropbox.account = "me@example.com";
		f = (CloudCall.CloudFailure) dropbox.failure("Upload", "/a.txt", dropbox.run("UPLOAD", "/a.txt", null, 0, new Put()));
		// The reason is built from the code, the error_summary, the hint and the first sentence of
		// user_message; the account is added to the message.
		assertEquals("409 path/insufficient_space/..: the Dropbox account is full (No space left.)", f.reason);
		assertTrue(f.getMessage().contains("(me@example.com)"));
		assertFalse(f.passing);
	}

	@Test
	void failuresWithoutAnAnswer() throws Exception {
		int port;
		// The socket is opened and closed only to learn a port that nothing listens on, so the
		// connect is refused.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = ss.getLocalPort();
		}
		Put refused = new Put() {
			public URLConnection open(int attempt) throws Exception {
				opens++;
				return new URLConnection("http://127.0.0.1:" + port + "/");
			}
		};
		CloudCall c = call(CloudCall.GENERIC);
		Exception e = assertThrows(ConnectException.class, () -> c.run("LIST", "/", null, 0, refused));
		// ConnectException is thrown after a single open.
		assertEquals(1, refused.opens, "a refused connection is not retried");
		CloudCall.CloudFailure f = (CloudCall.CloudFailure) c.failure("List", "/", e);
		// Without an HTTP answer, the reason is "no answer" and the original exception is kept as
		// the cause.
		assertEquals("no answer", f.reason);
		assertSame(e, f.getCause());

		// The first unknown host is retried, the second ends the call.
		Put unknown = new Put() {
			public URLConnection open(int attempt) throws Exception {
				opens++;
				throw new UnknownHostException("nosuchaccount.blob.core.windows.net");
			}
		};
		CloudCall azure = call(CloudCall.AZURE);
		e = assertThrows(UnknownHostException.class, () -> azure.run("LIST", "/", null, 0, unknown));
		// One retry after the first UnknownHostException makes two opens.
		assertEquals(2, unknown.opens);
		assertTrue(azure.failure("List", "/", e).getMessage().contains("no such storage account"));
	}

	@Test
	void downloadBodyChecksTheAnswer() throws Exception {
		answers.add(new Object[] { 206, "abc" });
		answers.add(new Object[] { 200, "whole file" });
		answers.add(new Object[] { 404, "<Error><Code>NoSuchKey</Code> sig=XyZ</Error>" });
		// With start offset 5, a 206 is accepted and its body is read through consumeResponse.
		assertEquals("abc", URLConnection.consumeResponse(CloudCall.downloadBody(new URLConnection(url()), "S3", "/a.txt", 5)));
		// A 200 when offset 5 was asked for means the server sent the whole file, which is an
		// error.
		IOException e = assertThrows(IOException.class, () -> CloudCall.downloadBody(new URLConnection(url()), "S3", "/a.txt", 5));
		assertTrue(e.getMessage().contains("ignored the range"));
		e = assertThrows(IOException.class, () -> CloudCall.downloadBody(new URLConnection(url()), "S3", "/a.txt", 0));
		// A 404 error carries the code and the NoSuchKey text, but not the sig value.
		assertTrue(e.getMessage().contains("404") && e.getMessage().contains("NoSuchKey") && !e.getMessage().contains("XyZ"), e.getMessage());

		// A whole-file read sends no range; a start alone is open-ended, and the end is inclusive.
		assertNull(CloudCall.range(0, -1));
		assertEquals("bytes=100-", CloudCall.range(100, -1));
		assertEquals("bytes=0-499", CloudCall.range(0, 499));
		assertEquals("Upload", CloudCall.what("UPLOAD_PART"));
		assertEquals("ba7636373b41d9e2f21ad155e806639ad2ece9a3b7841b1c721466f4d865d212", CloudCall.secretKey("abc"));
	}
}
