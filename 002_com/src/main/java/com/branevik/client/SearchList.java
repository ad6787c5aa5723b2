/*
 * A Vector handed to listing code in place of a plain list: every add goes through take(), which
 * filters items, drops duplicates and forwards matches into the out vector instead of storing
 * them. Stop state lives in the shared filters Properties: search_stop, search_deadline, the
 * sticky search_ended, and AtomicLong counters for seen and found items. Lists sharing one filters
 * object therefore stop together. Stop extends Error, so it passes through catch(Exception) in
 * callers and ends the listing. Flat turns flat keys into name, path and url fields and creates
 * folder entries for every key prefix.
 */
package com.branevik.client;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class SearchList extends Vector {
	private static final long serialVersionUID = 1L;
	final Vector out;
	final Properties filters;
	final FindMatcher matcher;
	final String folder;
	final int max;
	final boolean all;

	public static class Stop extends Error {
		private static final long serialVersionUID = 1L;

		public Stop(String why) {
			// No stack trace or suppression, which keeps this cheap because it is thrown to stop a
			// listing, not to report a failure.
			super(why, null, false, false);
		}
	}

	public interface Gate {
		void before(String folder, String keyword) throws IOException;

		void after(String folder, String keyword, int found, int seen, long millis, String ended);
	}

	public static Gate gate(Properties config) {
		Object o = config == null ? null : config.get("search_gate");
		return o instanceof Gate ? (Gate) o : null;
	}

	public long seen = 0;
	public long found = 0;
	/**
	 * Remembers up to 50000 paths in insertion order to drop duplicates; past that size the oldest
	 * entry is dropped, so a very old duplicate can pass again.
	 */
	final LinkedHashMap given = new LinkedHashMap(256, 0.75f, false) {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry e) {
			return size() > 50000;
		}
	};

	public SearchList(String folder, Vector out, Properties filters) {
		// The trailing slash makes the later startsWith tests match only on folder boundaries.
		if (!folder.endsWith("/")) folder = folder + "/";
		this.folder = folder;
		this.out = out;
		this.filters = filters;
		this.all = filters.getProperty("list_tree", "false").equals("true");
		// In list_tree mode every descendant is kept without matching, and take checks stopped
		// rather than ended, so max_item does not apply.
		this.matcher = all ? null : new FindMatcher(folder, out, filters);
		max = max(filters);
	}

	/**
	 * A missing, unparsable or non-positive max_item falls back to 1000.
	 */
	public static int max(Properties filters) {
		int max = 1000;
		try {
			int n = Integer.parseInt(filters.getProperty("max_item", "1000").trim());
			if (n > 0) max = n;
		} catch (Exception e) {
		}
		return max;
	}

	/**
	 * A stop reason comes first; otherwise "max" once the shared found count reaches the limit.
	 * "max" is not stored in search_ended, so it is computed again on each call.
	 */
	public static String ended(Properties filters) {
		String why = stopped(filters);
		if (why != null || filters == null) return why;

		long found = count(filters, "search_found");
		if (found < max(filters)) return null;

		filters.put("search_more", "true");
		return "max";
	}

	public static String stopped(Properties filters) {
		if (filters == null) return null;

		// The first recorded reason is returned on every later call.
		String why = filters.getProperty("search_ended", "");
		if (!why.equals("")) return why;

		if (filters.getProperty("search_stop", "false").equals("true")) {
			why = "cancel";
		} else {
			long deadline = 0;
			try {
				deadline = Long.parseLong(filters.getProperty("search_deadline", "0").trim());
			} catch (Exception e) {
			}
			// The deadline is in epoch milliseconds; 0 or an unparsable value means there is none.
			if (deadline > 0 && System.currentTimeMillis() >= deadline) why = "time";
		}

		if (why.equals("")) return null;
		filters.put("search_ended", why);
		return why;
	}

	public static boolean byName(Properties filters) {
		if (filters == null) return false;
		return words(filters).length > 0 && !filters.getProperty("keywords_only", "false").equals("true");
	}

	public static String[] words(Properties filters) {
		// Example: the keyword "red++car " becomes "red  car", splits to red, "", car and yields
		// {red, car}.
		String[] parts = Common.url_decode(filters.getProperty("keyword", "").replace('+', ' ')).trim().split(" ");
		Vector v = new Vector();
		for (int x = 0; x < parts.length; x++) {
			if (!parts[x].trim().equals("")) v.addElement(parts[x].trim());
		}
		return (String[]) v.toArray(new String[0]);
	}

	static long count(Properties filters, String key) {
		Object o = filters.get(key);
		return o instanceof AtomicLong ? ((AtomicLong) o).get() : 0;
	}

	/**
	 * Creation is checked a second time under a lock on filters, so concurrent lists never replace
	 * each other's counter.
	 */
	static void count(Properties filters, String key, long n) {
		Object o = filters.get(key);
		if (!(o instanceof AtomicLong)) {
			synchronized (filters) {
				o = filters.get(key);
				if (!(o instanceof AtomicLong)) filters.put(key, o = new AtomicLong());
			}
		}
		((AtomicLong) o).addAndGet(n);
	}

	protected String pathOf(Properties p) throws Exception {
		return p.getProperty("path", "/") + p.getProperty("name", "");
	}

	protected void take(Object o) {
		// Checked before each item, even one that is not a Properties, so a stop takes effect on
		// the next add.
		String why = all ? stopped(filters) : ended(filters);
		if (why != null) throw new Stop(why);
		if (!(o instanceof Properties)) return;
		Properties p = (Properties) o;
		seen++;
		count(filters, "search_seen", 1);

		String full = null;
		try {
			full = pathOf(p);
		} catch (Exception e) {
			Common.log("SEARCH", 2, e);
		}
		if (full == null) return;
		if (full.endsWith("/")) full = full.substring(0, full.length() - 1);
		// Example: with folder "/a/", the folder's own entry "/a/" is stripped to "/a" and fails
		// this test, so only descendants pass.
		if (!full.startsWith(folder)) return;
		if (full.length() == folder.length()) return;
		if (!all) if (!matcher.accept(p)) return;
		// Duplicates are rejected after matching, so they add to seen but not to found.
		if (given.put(full, "") != null) return;

		result(p, full);
		out.addElement(p);

		found++;
		// Only matching searches count toward search_found, since list_tree mode has no max.
		if (!all) count(filters, "search_found", 1);
	}

	public static void result(Properties p, String full) {
		if (full.endsWith("/") && full.length() > 1) full = full.substring(0, full.length() - 1);
		p.put("search_path", full);
		p.put("search_filter_match", "true");
		p.put("search_ignore_recursive_list", "true");
	}

	/**
	 * None of these overrides stores anything in this Vector, and index arguments are ignored.
	 */
	public synchronized void addElement(Object o) {
		take(o);
	}

	public synchronized boolean add(Object o) {
		take(o);
		return true;
	}

	public synchronized void add(int index, Object o) {
		take(o);
	}

	public synchronized void insertElementAt(Object o, int index) {
		take(o);
	}

	public synchronized boolean addAll(Collection c) {
		Iterator i = c.iterator();
		while (i.hasNext())
			take(i.next());
		return true;
	}

	public synchronized boolean addAll(int index, Collection c) {
		return addAll(c);
	}

	public static abstract class Flat extends SearchList {
		private static final long serialVersionUID = 1L;
		final String bucket_root;
		final String url_root;
		String last = "";
		/**
		 * Access-ordered memory of up to 20000 folder keys that have already been emitted.
		 */
		final LinkedHashMap made = new LinkedHashMap(256, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry e) {
				return size() > 20000;
			}
		};

		public Flat(String folder, Vector out, Properties filters, String bucket_root, String url_root) {
			super(folder, out, filters);
			this.bucket_root = bucket_root;
			this.url_root = url_root;
		}

		protected abstract String key(Properties p);

		protected String pathOf(Properties p) throws Exception {
			return p.getProperty("search_key") == null ? null : bucket_root + p.getProperty("search_key");
		}

		protected void take(Object o) {
			if (!(o instanceof Properties)) return;
			Properties p = (Properties) o;

			String key = key(p);
			if (key == null || key.equals("") || key.equals("/")) return;
			// Example: "/x/y/f.txt" becomes "x/y/f.txt", which emits folders "x" and "x/y", then
			// name "f.txt" and path "/x/y/".
			while (key.startsWith("/"))
				key = key.substring(1);

			boolean dir = key.endsWith("/");
			String k = dir ? key.substring(0, key.length() - 1) : key;
			folders(dir ? key : k.substring(0, k.lastIndexOf('/') + 1));
			// A directory key only makes its folder entries; it is not taken as an item.
			if (dir) return;

			p.put("search_key", k);
			p.put("name", k.substring(k.lastIndexOf('/') + 1));
			p.put("path", "/" + k.substring(0, k.lastIndexOf('/') + 1));
			p.put("url", url_root + k);
			super.take(p);
		}

		void folders(String chain) {
			// Consecutive items in the same folder skip the walk through last.
			if (chain.equals(last)) return;
			if (chain.equals("")) return;
			last = chain;

			int from = 0;
			while (true) {
				// Each slash ends one prefix: "x/y/" gives "x", then "x/y".
				int slash = chain.indexOf('/', from);
				if (slash < 0) break;
				String folder_key = chain.substring(0, slash);
				from = slash + 1;
				if (folder_key.equals("")) continue;
				if (made.put(folder_key, "") != null) continue;
				// Prefixes outside the searched folder are still marked in made, so they are not
				// tested again.
				if (!(bucket_root + folder_key + "/").startsWith(folder)) continue;
				try {
					Properties d = GenericClient.parseStat("drwxrwxrwx   1    owner   group   0   19700101000000   01 1970 /" + folder_key.substring(folder_key.lastIndexOf('/') + 1), false);
					d.put("name", folder_key.substring(folder_key.lastIndexOf('/') + 1));
					d.put("search_key", folder_key);
					d.put("path", "/" + folder_key.substring(0, folder_key.lastIndexOf('/') + 1));
					d.put("url", url_root + folder_key);
					super.take(d);
				} catch (SearchList.Stop e) {
					throw e;
				} catch (Exception e) {
					Common.log("SEARCH", 2, e);
				}
			}
		}
	}
}
