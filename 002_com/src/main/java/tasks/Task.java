package tasks;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import CrushTask.Start;

/**
 * One step of a job. The job engine is not part of this source: a caller constructs the task with
 * the step's prefs, the items from the step before and the run's info, sets tracker and parentObj
 * when it keeps them between runs, calls run() (or go()) and then reads newItems and error.
 */
public abstract class Task implements Runnable {
	public Properties prefs;
	public Vector items;
	public Properties info;
	public Vector threads;
	/** The items handed to the next step. */
	public Vector newItems = new Vector();
	/** The job's state kept between runs. */
	public Properties tracker = new Properties();
	public Start parentObj = new Start();
	public Properties lastItem = null;
	/** Log lines of the clients this task uses; drainLog moves them into the job log. */
	public Vector clientLogIn = new Vector();
	public Exception error = null;

	public Task(Properties prefs, Vector items, Properties info, Vector threads) {
		this.prefs = prefs;
		this.items = items;
		this.info = info == null ? new Properties() : info;
		this.threads = threads;
	}

	/** Runs the task and returns the task to run next, if any. */
	public Task go() {
		run();
		return null;
	}

	public void msg(String s) {
		Common.log("JOB", 0, prefs.getProperty("name", getClass().getSimpleName()) + ": " + s);
	}

	public void msg(Exception e) {
		msg(e.toString());
		Common.log("JOB", 1, e);
	}

	/** Notes the outcome of the task for an item (null: for the run). */
	public void log(boolean success, String result, Properties item) {
		msg((success ? "OK " : "FAILED ") + result + (item == null ? "" : " " + new VRL(item.getProperty("url", "")).safe()));
	}

	/** Counts an item done or failed in the tracker. */
	public void addStat(Properties item, boolean success) {
		String key = success ? "success_count" : "failure_count";
		tracker.put(key, "" + (Integer.parseInt(tracker.getProperty(key, "0")) + 1));
	}

	public void drainLog() {
		drainLog(false);
	}

	/** Moves the clients' log lines into the job log; shown at once when all (after an error), else at debug level. */
	public void drainLog(boolean all) {
		while (clientLogIn.size() > 0) {
			Object line = clientLogIn.remove(0);
			if (all)
				msg("" + line);
			else
				Common.log("JOB", 1, line);
		}
	}

	/** line with each {key} replaced by the item's value, else the run info's. */
	public String replace_vars_line(String line, Properties item, Properties info) {
		return replace_vars(line, item, info, false);
	}

	/** Like replace_vars_line for a url: the values are url-encoded, except {url} itself. */
	public String replace_vars_path(String path, Properties item, Properties info) {
		return replace_vars(path, item, info, true);
	}

	String replace_vars(String line, Properties item, Properties info, boolean encode) {
		Properties[] sources = { item, info };
		for (int x = 0; line != null && x < sources.length; x++) {
			if (sources[x] == null)
				continue;
			Enumeration keys = sources[x].keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				Object val = sources[x].get(key);
				if (!(val instanceof String) || line.indexOf("{" + key + "}") < 0)
					continue;
				line = Common.replace_str(line, "{" + key + "}", encode && !key.equals("url") ? Common.url_encode((String) val, "/") : (String) val);
			}
		}
		return line;
	}

	/** Gives the client the connection settings of prefs and of the url's query. */
	public void setClientConfig(Properties prefs, GenericClient c, VRL vrl) {
		c.setupConfig(prefs, null);
		c.config.putAll(vrl.getConfig());
	}

	/** Whether an item with item's url is in v; a null item counts as there. */
	public boolean inList(Vector v, Properties item) {
		if (item == null)
			return true;
		for (int x = 0; x < v.size(); x++) {
			Object o = v.elementAt(x);
			if (o == item || o instanceof Properties && ((Properties) o).getProperty("url", "").equals(item.getProperty("url", "")))
				return true;
		}
		return false;
	}

	/** Whether key is a setting that names a key or certificate file, which a limited admin's run may not set. */
	public static boolean limitedKeyFileSetting(String key) {
		String k = key == null ? "" : key.toLowerCase();
		return k.indexOf("keystore") >= 0 || k.indexOf("truststore") >= 0 || k.indexOf("key_path") >= 0 || k.indexOf("private_key") >= 0 || k.indexOf("keyfile") >= 0 || k.startsWith("pgp");
	}
}
