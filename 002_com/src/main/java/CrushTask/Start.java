package CrushTask;

import java.io.IOException;
import java.util.Properties;

import com.branevik.client.Common;

import tasks.Task;

/**
 * The job engine's hold on a running job, as far as the tasks use it. The engine itself is not part
 * of this source: the caller that runs a task sets tracker_path where the job's tracker is kept and
 * sets the tracker's "status" to "cancelled" or "paused" to stop it.
 */
public class Start {
	/** Where flushTrackerToDisk writes the tracker; null keeps it in memory only. */
	public String tracker_path = null;

	public void flushTrackerToDisk(Properties tracker) throws IOException {
		if (tracker_path != null)
			Common.writeXMLObject(tracker_path, tracker, "tracker");
	}

	/** Throws to stop a task whose job was cancelled or paused. */
	public static void checkStatus(Properties tracker, Task t) throws Exception {
		String status = tracker == null ? "" : tracker.getProperty("status", "");
		if (status.equals("cancelled") || status.equals("paused"))
			throw new Exception("The job was " + status + ".");
	}
}
