package tasks;

/**
 * The job step that sets user variables on items and on the run. Only the rules other tasks ask
 * about are part of this source: which names a variable may not take.
 */
public class UserVariableTask {
	static final String[] item_keys = { "url", "path", "name", "type", "size", "modified", "the_file_path", "the_file_name", "the_file_size", "the_file_url" };
	static final String[] run_keys = { "limited_admin_group", "job_id", "job_name", "scheduleName", "run_as", "tracker" };

	/** Whether key names the item's file itself (where it is, what it is). */
	public static boolean isProtectedItemKey(String key) {
		return in(item_keys, key);
	}

	/** Whether key is one of the run's own settings. */
	public static boolean isRunKey(String key) {
		return in(run_keys, key);
	}

	static boolean in(String[] keys, String key) {
		String k = key == null ? "" : key.trim();
		for (int x = 0; x < keys.length; x++)
			if (keys[x].equalsIgnoreCase(k))
				return true;
		return false;
	}
}
