package com.branevik.client.smb;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The drive with its window under Xvfb, with a system tray host and without one; skipped without Xvfb. */
class DriveWindowTest {
	static boolean onPath(String cmd) {
		for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			if (new File(d, cmd).canExecute())
				return true;
		return false;
	}

	static String probe(Path dir, String trayHost) throws Exception {
		Process x = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		Process tray = null, p = null;
		try {
			String display = ":" + new BufferedReader(new InputStreamReader(x.getInputStream())).readLine();
			if (trayHost != null) {
				ProcessBuilder pb = new ProcessBuilder(trayHost).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
				pb.environment().put("DISPLAY", display);
				tray = pb.start();
			}
			File out = dir.resolve("out.txt").toFile();
			p = DriveStartTest.java(out, display, "-Dcrushftpdrive.base_url=" + dir.toUri(), "com.branevik.client.smb.DriveWindowProbe", dir.resolve("home").toString(), trayHost == null ? "notray" : "tray");
			assertTrue(p.waitFor(90, TimeUnit.SECONDS), "the probe ends");
			return DriveStartTest.read(out.toPath());
		} finally {
			for (Process q : new Process[] { p, tray, x })
				if (q != null)
					DriveStartTest.stop(q);
		}
	}

	@Test
	void trayMenuOpensThePanel(@TempDir Path dir) throws Exception {
		assumeTrue(onPath("Xvfb"), "Xvfb is not installed");
		String host = onPath("stalonetray") ? "stalonetray" : onPath("trayer") ? "trayer" : null;
		assumeTrue(host != null, "no system tray host (stalonetray or trayer) is installed");
		String out = probe(dir, host);
		assertTrue(out.contains("menu:Connect...|Disconnect Drive|Exit|"), out);
		assertTrue(out.contains("panel:JLabel:Username:|JTextField|JLabel:Password:|JComboBox|JLabel:Drive:|JPasswordField|JCheckBox:Save password.|JCheckBox:Connect automatically.|JCheckBox:Open after connecting.|JCheckBox:Use compression.|JButton:Cancel|JButton:Connect|JLabel:Disconnected|"), out);
	}

	@Test
	void servesWithoutATrayHost(@TempDir Path dir) throws Exception {
		assumeTrue(onPath("Xvfb"), "Xvfb is not installed");
		String out = probe(dir, null);
		assertTrue(out.contains("dialog shown") && out.contains("SMB server BRANEVIKDRIVE") && out.contains("serving"), out);
	}
}
