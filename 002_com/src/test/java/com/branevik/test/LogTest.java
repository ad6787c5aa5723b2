/*
 * Tests Log, whose static setup reads its log and session folders from system properties.
 * logInTemp must therefore run before Log first loads, which is why this class and DummySmtpTest
 * both call it from static initializers. The tests reload Log in a separate class loader to watch
 * old logs shift along, write through Log.msg and wait for the background write, and store session
 * logs under paths built from the date format, the success flag and the index.
 */
package com.branevik.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class LogTest {
	static {
		logInTemp();
	}

	/** Points the test logs at a temporary folder, before Log loads. */
	static synchronized void logInTemp() {
		// Once an earlier caller has set the folder, it is kept, so every test class in the JVM
		// shares one temp folder. synchronized keeps two classes from both creating one.
		if (System.getProperty("crushmft.test.log_dir") != null)
			return;
		try {
			// The trailing slash matters because Log.log_dir is joined directly to a file name
			// below.
			String dir = Files.createTempDirectory("testlog").toString() + "/";
			System.setProperty("crushmft.test.log_dir", dir);
			System.setProperty("crushmft.test.sessions_dir", dir + "sessions/");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	static void write(Path p, String s) throws Exception {
		Files.createDirectories(p.getParent());
		Files.write(p, s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void loadingTheClassRotatesOldLogs() throws Exception {
		Path dir = Files.createTempDirectory("rotate");
		write(dir.resolve("BraneVikTest.log"), "live");
		write(dir.resolve("log/BraneVikTest_0.log"), "zero");
		write(dir.resolve("log/BraneVikTest_1.log"), "one");
		String was = System.getProperty("crushmft.test.log_dir");
		System.setProperty("crushmft.test.log_dir", dir.toString());
		// A class loader of its own, so the class is loaded afresh here.
		URL classes = Log.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
			Class.forName(Log.class.getName(), true, loader);
		} finally {
			System.setProperty("crushmft.test.log_dir", was);
		}
		// Loading moved the live file to _0, _0 to _1, and _1 to _2.
		assertEquals("live", read(dir + "/log/BraneVikTest_0.log"));
		assertEquals("zero", read(dir + "/log/BraneVikTest_1.log"));
		assertEquals("one", read(dir + "/log/BraneVikTest_2.log"));
	}

	@Test
	void writesItsLog() throws Exception {
		Log.msg("first line " + System.nanoTime());
		Vector<String> client = new Vector<>();
		client.add("client said hello");
		Log.msg(client);
		// Logging a Vector drains it.
		assertTrue(client.isEmpty(), "logged lines are taken out");
		String file = Log.log_dir + "BraneVikTest.log";
		long until = System.currentTimeMillis() + 5000;
		// The file is written off the calling thread, so the test polls for up to 5 s until the
		// client-log end marker appears.
		while (System.currentTimeMillis() < until && !(new File(file).exists() && read(file).contains("Client log_|_end")))
			Thread.sleep(50);
		String text = read(file);
		assertTrue(text.contains("first line") && text.contains("_|_Client log_|_client said hello\r\n"), text);
	}

	@Test
	void storesSessionLogs() throws Exception {
		SimpleDateFormat was = Log.logDateFormat;
		// A fixed date format makes the session path predictable.
		Log.logDateFormat = new SimpleDateFormat("'fixed'");
		try {
			Properties p = new Properties();
			p.put("success", "true");
			p.put("index", "7");
			Vector<String> log = new Vector<>();
			log.add("a long first session line");
			String path = Log.store_session_log(log, p);
			// The path is sessions_dir, then the host, the dated folder, success or failed, and
			// session_ plus the index.
			assertEquals(Log.sessions_dir + "localhost/test_fixed/success/session_7.log", path);
			// The same session stored again replaces the file.
			log.set(0, "short");
			assertEquals(path, Log.store_session_log(log, p));
			assertEquals("short\r\n", read(path));
			// A second copy goes to a folder named after the host and the outcome.
			assertEquals("short\r\n", read(Log.sessions_dir + "localhost_success/session_7.log"));

			p.put("success", "false");
			path = Log.store_session_log(log, p);
			assertEquals(Log.sessions_dir + "localhost/test_fixed/failed/session_7.log", path);
			assertEquals("short\r\n", read(Log.sessions_dir + "localhost_failed/session_7.log"));
		} finally {
			Log.logDateFormat = was;
		}
	}
}
