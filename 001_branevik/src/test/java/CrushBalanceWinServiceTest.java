/*
 * Runs this class's main in a child JVM with a temporary prefs directory whose admin port is 0,
 * then checks the child's output and exit code. main starts the service in run mode on a thread,
 * requests a stop after three seconds, and exits with 3 twenty seconds later. The test therefore
 * passes only if the stop request itself ends the JVM with code 0, after the output has shown the
 * unregistered state.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The Windows service entry, run in its own JVM since it ends with System.exit. */
class CrushBalanceWinServiceTest {
	@Test
	void serviceStartsTheRouterAndStopsOnRequest() throws Exception {
		Path dir = Files.createTempDirectory("service");
		Files.writeString(dir.resolve("prefs.XML"), "<prefs type=\"properties\"><admin_https_port>0</admin_https_port><admin_https_bind_ip>127.0.0.1</admin_https_bind_ip><servers type=\"vector\"/></prefs>");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Dcrushbalance.prefs=" + dir + "/", "CrushBalanceWinServiceTest").redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = Files.readString(dir.resolve("out.log"));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("unregistered") && out.contains("stop requested"), out);
	}

	public static void main(String[] args) throws Exception {
		CrushBalanceWinService service = new CrushBalanceWinService();
		new Thread(() -> {
			try {
				service.serviceMain(new String[] { "run" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		Thread.sleep(3000);
		System.out.println("stop requested");
		service.serviceRequest(org.boris.winrun4j.Service.SERVICE_CONTROL_STOP);
		Thread.sleep(20000);
		// This is reached only if the stop request did not end the process, and the code 3 fails
		// the parent's exit check.
		System.exit(3);
	}
}
