package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.Base64;

import stubs.aws.GlacierService;

public class GlacierTaskTest {
	@TempDir
	Path dir;
	GlacierService aws = new GlacierService("AKID", "secret");
	int port;

	@BeforeEach
	void start() throws Exception {
		port = aws.start();
		System.setProperty("crushmft.glacier_root", dir.resolve("records").toString() + "/");
		aws.addArchive("v1", "A1", "docs/a.txt", "2024-02-03T04:05:06Z", 5);
		aws.addArchive("v1", "A2", "<m><v>2</v><p>" + Base64.encodeBytes("/enc/b.txt".getBytes("UTF8")) + "</p></m>", "2024-02-03T04:05:06Z", 7);
		aws.addArchive("v1", "A3", "empty/", "2024-02-03T04:05:06Z", 0);
		aws.addArchive("v1", "A4", "x/../../escape.txt", "2024-02-03T04:05:06Z", 1);
	}

	@AfterEach
	void stop() {
		aws.stop();
		System.clearProperty("crushmft.glacier_root");
	}

	GlacierTask task(Properties tracker, String... prefs) {
		Properties p = new Properties();
		p.put("url", "glacier://AKID:secret@glacier.us-east-1.amazonaws.com/v1/");
		p.put("glacier_endpoint", "http://127.0.0.1:" + port);
		for (int x = 0; x < prefs.length; x += 2)
			p.put(prefs[x], prefs[x + 1]);
		GlacierTask t = new GlacierTask(p, new Vector(), new Properties(), new Vector());
		t.tracker = tracker;
		t.parentObj.tracker_path = dir.resolve("tracker.XML").toString();
		t.go();
		return t;
	}

	@Test
	void inventoryBecomesItems() throws Exception {
		aws.pollsUntilDone = 1;
		Properties tracker = new Properties();
		GlacierTask t = task(tracker);
		assertNull(t.error);
		String job = tracker.getProperty("amazon_job_id");
		assertNotNull(job);
		assertTrue(Files.readString(dir.resolve("tracker.XML")).contains(job), "the job id is on disk");
		assertEquals("InProgress", tracker.getProperty("amazon_job_satus"));
		assertEquals(0, t.newItems.size());

		// the next run finds the same job done
		t = task(tracker);
		assertNull(t.error);
		assertEquals(job, tracker.getProperty("amazon_job_id"));
		assertEquals(2, t.newItems.size());
		Properties a = (Properties) t.newItems.elementAt(0), b = (Properties) t.newItems.elementAt(1);
		if (!a.getProperty("name").equals("a.txt")) {
			Properties s = a;
			a = b;
			b = s;
		}
		assertEquals("5", a.getProperty("size"));
		assertEquals("A1", a.getProperty("archiveId"));
		assertEquals("/v1/docs/", a.getProperty("path"));
		assertEquals("b.txt", b.getProperty("name"));
		assertEquals("/v1/enc/", b.getProperty("path"));
		assertTrue(new File(dir.toFile(), "records/v1/docs/a.txt").isFile());
		assertTrue(new File(dir.toFile(), "records/v1/empty").isDirectory());
		assertFalse(new File(dir.toFile(), "records/escape.txt").exists());
		assertFalse(new File(dir.toFile(), "escape.txt").exists());
	}

	@Test
	void waitTillCompleteFindsItDoneAtOnce() throws Exception {
		GlacierTask t = task(new Properties(), "wait_till_complete", "true");
		assertNull(t.error);
		assertEquals(2, t.newItems.size());
	}

	@Test
	void waitTillCompleteEndsWhenTheJobFails() throws Exception {
		aws.finalStatus = "Failed";
		Properties tracker = new Properties();
		GlacierTask[] t = new GlacierTask[1];
		Thread run = new Thread(() -> t[0] = task(tracker, "wait_till_complete", "true"));
		run.start();
		run.join(10000);
		tracker.put("status", "cancelled"); // stops a run that still waits
		run.join();
		assertEquals("Failed", tracker.getProperty("amazon_job_satus"));
		assertNull(t[0].error, "the run ends by itself, not by the cancel");
		assertEquals(0, t[0].newItems.size());
	}

	@Test
	void refusesOtherUrls() {
		Properties p = new Properties();
		p.put("url", "memory:///v1/");
		GlacierTask t = new GlacierTask(p, new Vector(), new Properties(), new Vector());
		t.go();
		assertTrue(t.error.getMessage().contains("Glacier"));
	}
}
