/*
 * Starts real Routers in this JVM on loopback ports in front of small echo backends bound to
 * 127.0.0.x addresses, and drives them with plain and TLS sockets bound to chosen client
 * addresses. startWith writes prefs.XML into a shared temporary directory, loads it, initialises
 * geoip, puts an empty server list and code_validated, then calls reloadPrefs and waits until
 * every server listens. After each test, stop shuts down every router's servers and closes the
 * backends. Clients read the backend's name first, then a PROXY line unless an endpoint turns it
 * off, then the echo.
 */
package com.branevik;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.net.ssl.*;

import org.junit.jupiter.api.*;

/** The balancer's routing jobs, with echo backends on 127.0.0.x ports; the licence check is passed in test code only. */
class RoutingTest {
	/**
	 * Shared by every test, so each startWith overwrites the same prefs.XML.
	 */
	static Path dir;
	List<ServerSocket> backends = new ArrayList<>();
	List<Router> routers = new ArrayList<>();

	@BeforeAll
	static void prefsDir() throws Exception {
		dir = Files.createTempDirectory("router");
		System.setProperty("crushbalance.prefs", dir + "/");
	}

	@AfterEach
	void stop() throws Exception {
		for (Router r : routers)
			for (Object s : (Vector) r.server_info.get("servers"))
				((Server) s).shutdown_how(-2);
		for (ServerSocket ss : backends)
			ss.close();
	}

	/** An echo backend that greets each connection with its name and a newline. */
	ServerSocket backend(String ip, String name) throws Exception {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName(ip));
		backends.add(ss);
		Thread t = new Thread(() -> {
			// An accept that fails after close ends the loop through isClosed. Each accepted
			// socket gets its own thread, which writes the name and a newline, then echoes until
			// the client closes.
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					new Thread(() -> {
						try (s) {
							s.getOutputStream().write((name + "\n").getBytes());
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				} catch (IOException e) {
				}
			}
		});
		// Daemon, so a blocked accept never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/**
	 * Pairs in kv override or add keys after the defaults. For example, endpoint(a, "weight", "3")
	 * replaces weight 1 with 3. An odd-length kv throws ArrayIndexOutOfBoundsException.
	 */
	static Properties endpoint(ServerSocket ss, String... kv) {
		Properties p = new Properties();
		p.put("host", ss.getInetAddress().getHostAddress());
		p.put("port", ss.getLocalPort() + "");
		p.put("weight", "1");
		p.put("ping_interval", "0");
		for (int x = 0; x < kv.length; x += 2)
			p.put(kv[x], kv[x + 1]);
		return p;
	}

	static int freePort() throws Exception {
		// The probe socket is closed before the port is returned, so something else could bind it
		// before the router does.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Properties server(int port, Properties... endpoints) {
		Properties server = new Properties();
		server.put("bind_ip", "127.0.0.1");
		server.put("bind_port", port + "");
		Properties dest = new Properties();
		dest.put("endpoints", new Vector(Arrays.asList(endpoints)));
		server.put("dest", dest);
		return server;
	}

	/** Writes prefs.XML with the given servers and top-level keys, and starts the servers as run() does once registered. */
	Router start(Properties... servers) throws Exception {
		return startWith(new Properties(), servers);
	}

	Router startWith(Properties top, Properties... servers) throws Exception {
		// top itself is changed: servers is put into the caller's Properties.
		top.put("servers", new Vector(Arrays.asList(servers)));
		Common.writeXMLObject(dir + "/prefs.XML", top, "prefs");
		Router r = new Router();
		routers.add(r);
		r.loadPrefs();
		r.geoip.init(r.prefs.getProperty("server_ip", "www.server.example"));
		r.server_info.put("servers", new Vector());
		// check_code refuses every code, so the licence flag is set directly; reloadPrefs then
		// starts the configured servers.
		r.code_validated = true;
		r.reloadPrefs();
		for (Properties s : servers)
			waitListening(Integer.parseInt(s.getProperty("bind_port")));
		return r;
	}

	static void waitListening(int port) throws Exception {
		// Up to 100 tries 50 ms apart, about 5 seconds, before failing the test.
		for (int x = 0; x < 100; x++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		fail("not listening on " + port);
	}

	static boolean connects(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static Socket connect(String fromIp, int port, boolean tls) throws Exception {
		Socket s = new Socket();
		// Binding the local side to fromIp lets one host act as many clients. Sticky routing, IP
		// rules and nearest-endpoint choice then see different addresses.
		s.bind(new InetSocketAddress(fromIp, 0));
		s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
		s.setSoTimeout(5000);
		if (tls) {
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] a, String b) {
				}

				public void checkServerTrusted(X509Certificate[] a, String b) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			// The TLS socket wraps the connected one with autoClose true, so it keeps the chosen
			// client address. The read timeout is set again on the wrapper.
			s = c.getSocketFactory().createSocket(s, "127.0.0.1", port, true);
			s.setSoTimeout(5000);
		}
		return s;
	}

	static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads byte by byte up to the newline and casts each byte to a char, so only single-byte
		// text comes back intact. Returns null only when the stream ends before any byte, as with
		// a connection the router closes at once.
		while ((c = in.read()) >= 0 && c != '\n')
			sb.append((char) c);
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	/** Connects, reads the backend's name and the PROXY line, checks an echo; returns the name. */
	static String hit(String fromIp, int port, boolean tls, boolean proxyLine) throws Exception {
		try (Socket s = connect(fromIp, port, tls)) {
			// The ping is written first; the backend echoes it only after its greeting, so the
			// reads come back in order.
			s.getOutputStream().write("ping\n".getBytes());
			String name = line(s.getInputStream());
			if (proxyLine)
				assertTrue(line(s.getInputStream()).startsWith("PROXY TCP4 " + fromIp + " 127.0.0."));
			assertEquals("ping", line(s.getInputStream()));
			return name;
		}
	}

	@Test
	void routesByLeastConnectionsStickyAndFailsOver() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A"), b = backend("127.0.0.1", "B"), c = backend("127.0.0.1", "C");
		int port = freePort(), port2 = freePort();
		Router r = start(server(port, endpoint(a, "sticky", "none"), endpoint(b, "sticky", "none"), endpoint(c, "sticky", "none")),
				server(port2, endpoint(a, "proxy_protocol_v1", "false"), endpoint(b, "proxy_protocol_v1", "false")));
		// Three open connections go to three different endpoints.
		List<Socket> open = new ArrayList<>();
		Set<String> names = new HashSet<>();
		for (int x = 0; x < 3; x++) {
			// Each connection stays open, so each chosen endpoint keeps a count of one and
			// least-connections picks an unused endpoint for the next.
			Socket s = connect("127.0.0.1", port, false);
			open.add(s);
			names.add(line(s.getInputStream()));
			assertTrue(line(s.getInputStream()).startsWith("PROXY TCP4 127.0.0.1 127.0.0.1 "));
			Thread.sleep(100); // the count goes up just after the backend's greeting may have come through
		}
		assertEquals(Set.of("A", "B", "C"), names);
		for (Socket s : open)
			s.close();
		// Sticky by IP, without the PROXY line.
		String first = hit("127.0.0.5", port2, false, false);
		for (int x = 0; x < 5; x++)
			assertEquals(first, hit("127.0.0.5", port2, false, false));
		// The health check takes a stopped backend out.
		ServerSocket stopped = first.equals("A") ? a : b;
		stopped.close();
		// The closed listener may still take a connection until its accept thread has left.
		for (int x = 0; x < 50 && connects(stopped.getLocalPort()); x++)
			Thread.sleep(20);
		// The check is run directly instead of waiting for a scheduled one; the sticky client must
		// then fail over to the other backend.
		r.checkOnline();
		assertEquals(first.equals("A") ? "B" : "A", hit("127.0.0.5", port2, false, false));
	}

	@Test
	void terminatesTls() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A");
		// A copy of the bundled keystore at a file path exercises the file keystore branch. The
		// second server names it, with its password passed through Common.encryptDecrypt with
		// true.
		Path ks = dir.resolve("given.p12");
		try (InputStream in = getClass().getResourceAsStream("/com/branevik/builtin.p12")) {
			Files.copy(in, ks, StandardCopyOption.REPLACE_EXISTING);
		}
		int port = freePort(), port2 = freePort();
		start(server(port, endpoint(a, "ssl", "true")),
				server(port2, endpoint(a, "ssl", "true", "ssl_keystore", ks.toString(), "ssl_keystore_pass", Common.encryptDecrypt("builtin", true))));
		for (int p : new int[] { port, port2 }) {
			assertEquals("A", hit("127.0.0.1", p, true, true));
			// 20000 bytes exceed one TLS record's 16384 bytes of plaintext, so the echo only
			// matches if the router forwards data arriving in several records.
			byte[] big = new byte[20000];
			Arrays.fill(big, (byte) 'x');
			try (Socket s = connect("127.0.0.1", p, true)) {
				s.getOutputStream().write(big);
				s.getOutputStream().write('\n');
				// The first two lines are the backend's greeting and the PROXY line.
				line(s.getInputStream());
				line(s.getInputStream());
				assertEquals(new String(big), line(s.getInputStream()));
			}
		}
	}

	/**
	 * Each part is sent with a 200 ms pause so split writes reach the router separately. Reading
	 * then continues until the text ends in a blank line or the 5-second timeout passes.
	 */
	static String http(int port, boolean tls, String... parts) throws Exception {
		try (Socket s = connect("127.0.0.1", port, tls)) {
			for (String part : parts) {
				s.getOutputStream().write(part.getBytes());
				s.getOutputStream().flush();
				Thread.sleep(200);
			}
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			try {
				while ((n = s.getInputStream().read(b)) > 0) {
					got.write(b, 0, n);
					if (got.toString().endsWith("\r\n\r\n"))
						break;
				}
			} catch (SocketTimeoutException e) {
			}
			return got.toString(StandardCharsets.UTF_8);
		}
	}

	void redirects(boolean threaded) throws Exception {
		ServerSocket a = backend("127.0.0.1", "A");
		int port = freePort(), port2 = freePort();
		// The pattern is upper case while the request sends Host: old.example, so the test expects
		// matching regardless of case. kv[3] and kv[5] give the TLS server the same pattern and
		// target.
		String[] kv = { "waiting_headers", "true", "matches_pattern", ".*HOST: OLD\\.EXAMPLE.*", "redirect_url", "https://new.example/" };
		Properties top = new Properties();
		top.put("threaded", threaded + "");
		startWith(top, server(port, endpoint(a, kv)), server(port2, endpoint(a, "waiting_headers", "true", "matches_pattern", kv[3], "redirect_url", kv[5], "ssl", "true")));
		for (int p : new int[] { port, port2 }) {
			String answer = http(p, p == port2, "GET /a%20b/c?x&y HTTP/1.1\r\nHost: old.example\r\n\r\n");
			assertTrue(answer.contains("HTTP/1.1 302 Found\r\nLocation: https://new.example/a%20b/c?x&y\r\n"), answer);
			// The Host header is split across two writes, so the router has to wait for the whole
			// header block. The é checks that non-ASCII bytes pass through unchanged.
			String forwarded = http(p, p == port2, "GET /caf\u00e9 HTTP/1.1\r\nHo", "st: other.example\r\n\r\n");
			// The forwarded request must arrive byte for byte after the greeting and PROXY line;
			// (?s) lets .* cross the line break.
			assertTrue(forwarded.matches("(?s)A\nPROXY TCP4 127\\.0\\.0\\.1 .*\r\nGET /caf\u00e9 HTTP/1.1\r\nHost: other.example\r\n\r\n"), forwarded);
		}
		// A header of several KB is matched too.
		String answer = http(port, false, "GET / HTTP/1.1\r\nHost: old.example\r\nCookie: " + "x".repeat(8000) + "\r\n\r\n");
		assertTrue(answer.contains("HTTP/1.1 302 Found\r\n"), answer);
	}

	@Test
	void redirectsMatchingRequestsAndForwardsOthers() throws Exception {
		redirects(false);
	}

	@Test
	void threadedModeRoutesTlsAndRedirects() throws Exception {
		redirects(true);
		ServerSocket b = backend("127.0.0.1", "B");
		Properties top = new Properties();
		top.put("threaded", "true");
		int port = freePort(), port2 = freePort();
		startWith(top, server(port, endpoint(b)), server(port2, endpoint(b, "ssl", "true")));
		// Plain and TLS servers both run in threaded mode from the top-level key.
		assertEquals("B", hit("127.0.0.1", port, false, true));
		assertEquals("B", hit("127.0.0.1", port2, true, true));
	}

	@Test
	void weightsSplitTheSameWhateverTheOrder() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A"), b = backend("127.0.0.1", "B");
		int port = freePort();
		// B has weight 3 and is listed before A at the default weight 1. Eight held connections
		// are expected to give B exactly two.
		start(server(port, endpoint(b, "sticky", "none", "weight", "3"), endpoint(a, "sticky", "none")));
		List<Socket> open = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int x = 0; x < 8; x++) {
			open.add(connect("127.0.0.1", port, false));
			names.add(line(open.get(x).getInputStream()));
			Thread.sleep(100); // the count goes up just after the backend's greeting may have come through
		}
		assertEquals(2, Collections.frequency(names, "B"), names.toString());
		for (Socket s : open)
			s.close();
	}

	@Test
	void picksTheNearestEndpoint() throws Exception {
		// The GeoIP database is copied to city.mmdb in the working directory and deleted
		// afterwards, even on failure.
		Path db = Paths.get("city.mmdb");
		try (InputStream in = getClass().getResourceAsStream("/city.mmdb")) {
			Files.copy(in, db, StandardCopyOption.REPLACE_EXISTING);
		}
		try {
			ServerSocket ny = backend("127.0.0.10", "NY"), london = backend("127.0.0.11", "LONDON"), sydney = backend("127.0.0.12", "SYDNEY");
			int port = freePort();
			Properties top = new Properties();
			top.put("server_ip", "127.0.0.10");
			Properties server = server(port, endpoint(ny), endpoint(london), endpoint(sydney));
			server.put("nearby", "true");
			Router r = startWith(top, server);
			assertTrue(r.geoip.enabled);
			assertEquals("NY", hit("127.0.0.20", port, false, true));
			assertEquals("LONDON", hit("127.0.0.21", port, false, true));
			assertEquals("SYDNEY", hit("127.0.0.22", port, false, true));
			assertNotNull(hit("127.0.0.1", port, false, true));
		} finally {
			Files.delete(db);
		}
	}

	@Test
	void refusesRuledOutAndHammeringIps() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A");
		int port = freePort();
		Properties top = new Properties();
		Properties deny = new Properties();
		deny.put("type", "deny");
		deny.put("ip", "127.0.0.7");
		top.put("ip_restrictions", new Vector(List.of(deny)));
		startWith(top, server(port, endpoint(a)));
		try (Socket s = connect("127.0.0.7", port, false)) {
			assertNull(line(s.getInputStream()));
		}
		for (int x = 0; x < 100; x++)
			assertEquals("A", hit("127.0.0.8", port, false, true));
		try (Socket s = connect("127.0.0.8", port, false)) {
			assertNull(line(s.getInputStream()));
		}
	}

	@Test
	void reloadRebindsChangedAndStopsRemovedServers() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A");
		int port = freePort(), port2 = freePort(), port3 = freePort();
		Router r = start(server(port, endpoint(a)), server(port2, endpoint(a)), server(port3, endpoint(a)));
		Vector servers = (Vector) r.prefs.get("servers");
		// The second server is removed and the first is set inactive. After the reload, two Server
		// entries must remain, with port and port2 refusing and port3 still routing.
		servers.removeElementAt(1);
		((Properties) servers.elementAt(0)).put("active", "false");
		r.savePrefs();
		// The reload is bounded at 15 seconds, so a reload that hangs while stopping servers fails
		// the test.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(15), r::reloadPrefs);
		assertEquals(2, ((Vector) r.server_info.get("servers")).size());
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port2).close());
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
		waitListening(port3);
		assertEquals("A", hit("127.0.0.1", port3, false, true));
		((Properties) ((Vector) r.prefs.get("servers")).elementAt(0)).put("active", "true");
		r.savePrefs();
		r.reloadPrefs();
		waitListening(port);
		assertEquals("A", hit("127.0.0.1", port, false, true));
	}

	@Test
	void closesWhatItCannotRouteAndListensAgainAfterAFailure() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A");
		int port = freePort(), port2 = freePort();
		// server(port2) with no endpoints still builds a dest, so removing dest gives a server
		// that has none at all.
		Properties noDest = server(port2);
		noDest.remove("dest");
		Router r = start(server(port, endpoint(a)), noDest);
		// A server without endpoints closes the connection it cannot route.
		try (Socket s = connect("127.0.0.1", port2, false)) {
			assertNull(line(s.getInputStream()));
		}
		// A failure in the accept loop (here its selector closed) leaves the server listening anew.
		((Server) ((Vector) r.server_info.get("servers")).elementAt(0)).server_selector.close();
		Thread.sleep(500);
		waitListening(port);
		assertEquals("A", hit("127.0.0.1", port, false, true));
	}

	@Test
	void healthCheckGivesUpOnAnEndpointThatDropsConnects() throws Exception {
		// Nobody accepts on this listener, so once its queue is full the system drops further connects.
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		backends.add(full);
		List<Socket> queued = new ArrayList<>();
		try {
			// Connects until one times out after 500 ms. That last socket stays in the list and is
			// closed with the others.
			for (boolean room = true; room;) {
				queued.add(new Socket());
				try {
					queued.get(queued.size() - 1).connect(full.getLocalSocketAddress(), 500);
				} catch (SocketTimeoutException e) {
					room = false;
				}
			}
			Router r = new Router();
			// The Router and Server are built without being started, with one processor whose
			// last_activity is 0. checkOnline must finish within 10 seconds and mark it offline,
			// though its connects are dropped rather than refused.
			Server s = new Server(new Properties(), r);
			DataProcessor dp = new DataProcessor(endpoint(full), false, new Properties());
			dp.last_activity = 0;
			s.data_processors.put("full", dp);
			r.server_info.put("servers", new Vector(List.of(s)));
			assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), r::checkOnline);
			assertFalse(dp.online);
		} finally {
			for (Socket q : queued)
				q.close();
		}
	}

	static DataProcessor processor(Router r, ServerSocket backend) {
		Server s = (Server) ((Vector) r.server_info.get("servers")).lastElement();
		return (DataProcessor) s.data_processors.get("127.0.0.1:" + backend.getLocalPort());
	}

	@Test
	void aClientResetClosesTheConnectionAndLowersTheCount() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A");
		int port = freePort();
		Router r = start(server(port, endpoint(a)));
		Socket s = connect("127.0.0.1", port, false);
		line(s.getInputStream());
		line(s.getInputStream());
		// Polls up to 5 seconds for the count to reach one, since it can rise after the greeting
		// and PROXY line have already been read.
		for (int x = 0; x < 50 && processor(r, a).connection_count != 1; x++)
			Thread.sleep(100);
		assertEquals(1, processor(r, a).connection_count);
		// A linger of 0 makes close send a reset instead of a normal close; the count must still
		// fall back to 0.
		s.setSoLinger(true, 0);
		s.close();
		for (int x = 0; x < 50 && processor(r, a).connection_count > 0; x++)
			Thread.sleep(100);
		assertEquals(0, processor(r, a).connection_count);
	}

	@Test
	void proxyLineOfAnIpv6Client() throws Exception {
		ServerSocket a = backend("127.0.0.1", "A");
		int port = freePort();
		Properties server = server(port, endpoint(a));
		// Binding :: lets the client connect over ::1. The PROXY line then reads TCP6 with the
		// client in the full 0:0:0:0:0:0:0:1 form, while the backend side stays IPv4.
		server.put("bind_ip", "::");
		start(server);
		try (Socket s = new Socket("::1", port)) {
			s.setSoTimeout(5000);
			line(s.getInputStream());
			assertEquals("PROXY TCP6 0:0:0:0:0:0:0:1 127.0.0.1 " + s.getLocalPort() + " " + a.getLocalPort() + "\r", line(s.getInputStream()));
		}
	}
}
