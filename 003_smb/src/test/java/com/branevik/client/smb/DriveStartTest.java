package com.branevik.client.smb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.branevik.client.Common;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BraneVikDrive started headless in its own JVM, as the README's command starts it. */
class DriveStartTest {
	/** Starts a JVM on the test class path with the system property opt running main with args, its output going to out. */
	static Process java(File out, String display, String opt, String main, String... args) throws Exception {
		Vector cmd = new Vector(List.of(System.getProperty("java.home") + "/bin/java", opt, "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
		pb.environment().remove("DISPLAY");
		if (display != null)
			pb.environment().put("DISPLAY", display);
		return pb.start();
	}

	static void await(BooleanSupplier done, String what) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
	}

	static String read(Path p) {
		try {
			return Files.exists(p) ? Files.readString(p) : "";
		} catch (Exception e) {
			return "";
		}
	}

	static void stop(Process p) throws Exception {
		p.destroy();
		if (!p.waitFor(10, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
	}

	@Test
	void startsHeadlessConnectsAndLogs(@TempDir Path dir) throws Exception {
		Path files = Files.createDirectories(dir.resolve("files"));
		String url = "base_url=" + files.toUri();
		Path home = dir.resolve("home"), prefs = home.resolve("BraneVikDrive/prefs.XML"), log = home.resolve("BraneVikDrive/BraneVikDrive.log");
		File out = dir.resolve("out.txt").toFile();
		Process p = java(out, null, "-Duser.home=" + home, "com.branevik.client.smb.BraneVikDrive", "-d", url, "drive_username=u", "drive_password=p", "drive_auto=true");
		try {
			await(() -> Files.exists(prefs) && read(log).contains("BraneVikDrive 2.5.34 started."), "the connect");
			Thread.sleep(2000); // it counts as connected a second later, so stopping it disconnects
		} finally {
			stop(p);
		}
		assertFalse(read(out.toPath()).contains("Exception"), "the shutdown hook disconnects without a window");
		Properties saved = (Properties) Common.readXMLObject(prefs.toString());
		assertEquals("u", saved.getProperty("drive_username"));
		assertEquals("true", saved.getProperty("drive_auto"));
		assertTrue(read(out.toPath()).matches("(?s).*SMB server BRANEVIKDRIVE \\(\\w+\\) on 127.0.0.1:59001, authenticator com.branevik.client.smb.HTTPAuthenticator, shares BraneVikDriveHome=com.branevik.client.smb.HTTPDriver.*"), read(out.toPath()));

		Path home2 = dir.resolve("home2"), log2 = home2.resolve("BraneVikDrive/BraneVikDrive.log");
		p = java(out, null, "-Duser.home=" + home2, "com.branevik.client.smb.BraneVikDrive", "-d", url, "drive_username=", "drive_password=p", "drive_auto=true");
		try {
			await(() -> read(log2).contains("Username is required."), "the refusal");
		} finally {
			stop(p);
		}
		assertFalse(Files.exists(home2.resolve("BraneVikDrive/prefs.XML")), "no connect, nothing saved");
	}
}
