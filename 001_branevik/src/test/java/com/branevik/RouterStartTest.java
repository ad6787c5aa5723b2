/*
 * Exercises the Router's start-up against temporary prefs directories named by the prefs system
 * property. The first test covers a first loadPrefs writing default prefs. The second covers an
 * in-process start that serves the admin page and saves edited prefs through its single-use form
 * tokens. The third starts a separate headless JVM with no arguments. The in-process test polls
 * the static HTTPD.server and RouterUI.router until the admin server and the running server list
 * exist.
 */
package com.branevik;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;
import com.branevik.client.HTTPD;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.*;
import java.nio.file.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

import org.junit.jupiter.api.Test;

/** The balancer's start: default prefs, the admin UI over HTTPS and saving prefs through it. */
class RouterStartTest {
	@Test
	void writesDefaultPrefsOnFirstStart() throws Exception {
		Path dir = Files.createTempDirectory("start");
		System.setProperty("crushbalance.prefs", dir + "/");
		Router r = new Router();
		r.loadPrefs();
		Properties read = (Properties) Common.readXMLObject(dir + "/prefs.XML");
		// The written file has to read back equal to the in-memory prefs. Its first default server
		// binds 8091 and has two endpoints.
		assertEquals(r.prefs, read);
		Properties server = (Properties) ((Vector) read.get("servers")).elementAt(0);
		assertEquals("8091", server.getProperty("bind_port"));
		assertEquals(2, ((Vector) ((Properties) server.get("dest")).get("endpoints")).size());
	}

	@Test
	void adminUiShowsAndSavesPrefs() throws Exception {
		Path dir = Files.createTempDirectory("start");
		System.setProperty("crushbalance.prefs", dir + "/");
		new Router().loadPrefs();
		Properties prefs = (Properties) Common.readXMLObject(dir + "/prefs.XML");
		// Port 0 and loopback let the admin server take any free local port, which is read back
		// from HTTPD.server.
		prefs.put("admin_https_port", "0");
		prefs.put("admin_https_bind_ip", "127.0.0.1");
		Common.writeXMLObject(dir + "/prefs.XML", prefs, "prefs");
		Router.main(new String[] { "run" });
		// Polls up to 100 times at 50 ms, about 5 seconds, since main returns before the servers
		// are listening.
		for (int x = 0; x < 100 && (HTTPD.server == null || RouterUI.router.server_info.get("servers") == null); x++)
			Thread.sleep(50);
		String base = "https://127.0.0.1:" + HTTPD.server.getAddress().getPort() + "/";

		SSLContext trustAll = SSLContext.getInstance("TLS");
		// Accepts any certificate, so the client can reach the admin server over the keystore it
		// was started with.
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] a, String b) {
			}

			public void checkServerTrusted(X509Certificate[] a, String b) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpClient http = HttpClient.newBuilder().sslContext(trustAll).build();
		String page = http.send(HttpRequest.newBuilder(URI.create(base)).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("127.0.0.1:8083") && page.contains("127.0.0.1:8084"), page);
		// check_code refuses every code, so the page is expected to report the balancer as
		// unregistered.
		assertTrue(page.contains("unregistered"), page);

		// The token is scraped from the hidden input, whose value the page writes unquoted.
		Matcher token = Pattern.compile("name=token value=(\\w+)").matcher(page);
		assertTrue(token.find());
		// The file text is edited to move the second endpoint from 8084 to 8085. The change must
		// then appear on the returned page, in the file on disk and in router.prefs.
		String xml = new String(Files.readAllBytes(dir.resolve("prefs.XML"))).replace("<port>8084</port>", "<port>8085</port>");
		String form = "token=" + token.group(1) + "&prefs=" + URLEncoder.encode(xml, "UTF-8");
		HttpRequest save = HttpRequest.newBuilder(URI.create(base + "save")).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		page = http.send(save, HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("Saved.") && page.contains("127.0.0.1:8085"), page);
		assertTrue(new String(Files.readAllBytes(dir.resolve("prefs.XML"))).contains("<port>8085</port>"));
		Properties ep = (Properties) ((Vector) ((Properties) ((Properties) ((Vector) RouterUI.router.prefs.get("servers")).elementAt(0)).get("dest")).get("endpoints")).elementAt(1);
		assertEquals("8085", ep.getProperty("port"));
		// A replayed form is refused.
		page = http.send(save, HttpResponse.BodyHandlers.ofString()).body();
		// The identical request carries the token the first save already removed.
		assertTrue(page.contains("Expired form"));
		// A server saved without dest still shows, so the prefs can be corrected.
		token = Pattern.compile("name=token value=(\\w+)").matcher(page);
		assertTrue(token.find());
		// (?s) lets .* span lines, and the greedy match removes everything from the first <dest to
		// the last </dest>.
		form = "token=" + token.group(1) + "&prefs=" + URLEncoder.encode(xml.replaceAll("(?s)<dest .*</dest>", ""), "UTF-8");
		save = HttpRequest.newBuilder(URI.create(base + "save")).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		page = http.send(save, HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("Saved.") && page.contains("0.0.0.0:8091"), page);
	}

	@Test
	void startsWithoutArgumentsWhereNoDesktopCanOpenTheBrowser() throws Exception {
		Path dir = Files.createTempDirectory("start");
		// freePort closes its probe socket, so the port is only likely to be free when the child
		// binds it.
		int port = RoutingTest.freePort();
		Properties prefs = new Properties();
		prefs.put("servers", new Vector());
		prefs.put("admin_https_port", port + "");
		prefs.put("admin_https_bind_ip", "127.0.0.1");
		Common.writeXMLObject(dir + "/prefs.XML", prefs, "prefs");
		// Headless mode leaves no desktop to open a browser on, and the argument-less start has to
		// keep running regardless.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Dcrushbalance.prefs=" + dir + "/", "-cp",
				System.getProperty("java.class.path"), "com.branevik.Router").redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
		try {
			boolean listening = false;
			// Polls up to 200 times at 50 ms, about 10 seconds, stopping early if the child dies.
			// A failure shows the child's output as the message.
			for (int x = 0; x < 200 && !listening && p.isAlive(); x++) {
				try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
					listening = true;
				} catch (java.io.IOException e) {
					Thread.sleep(50);
				}
			}
			assertTrue(listening && p.isAlive(), Files.readString(dir.resolve("out")));
		} finally {
			// The child serves until it is killed, so it is destroyed and waited for in every
			// case.
			p.destroyForcibly().waitFor();
		}
	}
}
