/*
 * Checks SearchList, which forwards matching items into the Vector given at construction instead
 * of keeping them, and reads its settings from a Properties object. It also checks the Flat
 * subclass, which turns flat object keys into folder and file entries. The tests trace keyword
 * matching, duplicate dropping, the max_item stop, keyword-only search, cancelling through
 * search_stop, and the folder entries that list_tree adds.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SearchListTest {
	static Properties item(String path, String name) {
		Properties p = new Properties();
		p.put("path", path);
		p.put("name", name);
		return p;
	}

	/**
	 * Joins each forwarded item's search_path with spaces, so a whole result can be compared in
	 * one assertion.
	 */
	static String names(Vector out) {
		StringBuffer sb = new StringBuffer();
		for (Object o : out)
			sb.append(((Properties) o).getProperty("search_path")).append(' ');
		return sb.toString().trim();
	}

	@Test
	void filtersDropsDuplicatesAndStopsAtMax() {
		Properties filters = new Properties();
		// The keyword matches red_car.jpg even though Car is capitalised, and it matches the
		// tagged item's keywords, but not blue_car.jpg.
		filters.put("keyword", "red+Car");
		filters.put("max_item", "2");
		Vector out = new Vector();
		SearchList list = new SearchList("/a", out, filters);
		list.add(item("/a/", "red_car.jpg"));
		list.add(item("/a/", "blue_car.jpg"));
		// Neither the /b/ item nor the repeated /a/red_car.jpg reaches out.
		list.add(item("/b/", "red_car.jpg"));
		list.add(item("/a/", "red_car.jpg"));
		Properties tagged = item("/a/x/", "photo.jpg");
		tagged.put("keywords", "my red car");
		list.addElement(tagged);
		assertEquals("/a/red_car.jpg /a/x/photo.jpg", names(out));
		assertEquals(0, list.size(), "nothing is stored in the list itself");
		// seen counts all five items offered, whether or not they were forwarded.
		assertEquals(5, list.seen);
		// Two items have been forwarded and max_item is 2, so the next add throws Stop("max") and
		// writes search_more into the filters.
		SearchList.Stop stop = assertThrows(SearchList.Stop.class, () -> list.add(item("/a/", "red car 2")));
		assertEquals("max", stop.getMessage());
		assertEquals("true", filters.getProperty("search_more"));

		// keywords_only looks at the keywords alone; a cancel stops the next add.
		filters = new Properties();
		filters.put("keyword", "red");
		filters.put("keywords_only", "true");
		out = new Vector();
		SearchList tags = new SearchList("/a/", out, filters);
		// With keywords_only, a file name containing red is not enough; only the keywords can
		// match.
		tags.add(item("/a/", "red.jpg"));
		tags.add(tagged);
		assertEquals("/a/x/photo.jpg", names(out));
		filters.put("search_stop", "true");
		// The filters are read on each add, so setting search_stop after construction cancels the
		// very next call, whatever the argument is.
		assertEquals("cancel", assertThrows(SearchList.Stop.class, () -> tags.add("x")).getMessage());
	}

	@Test
	void flatKeysMakeFolderEntries() {
		Properties filters = new Properties();
		filters.put("list_tree", "true");
		Vector out = new Vector();
		// key() is the method the subclass supplies; here it reads the key property. The last two
		// arguments set the bucket prefix and the URL base.
		SearchList.Flat flat = new SearchList.Flat("/bkt/x/", out, filters, "/bkt/", "s3://k:s@host/bkt/") {
			protected String key(Properties p) {
				return p.getProperty("key");
			}
		};
		for (String k : new String[] { "/x/y/f.txt", "x/y/g.txt", "x/z/", "w/h.txt" }) {
			Properties p = new Properties();
			p.put("key", k);
			flat.add(p);
		}
		assertEquals("/bkt/x/y /bkt/x/y/f.txt /bkt/x/y/g.txt /bkt/x/z", names(out));
		Properties dir = (Properties) out.get(0);
		assertEquals("DIR", dir.getProperty("type"));
		assertEquals("y", dir.getProperty("name"));
		// The folder's path is relative to the bucket, while its url joins the base with x/y.
		assertEquals("/x/", dir.getProperty("path"));
		assertEquals("s3://k:s@host/bkt/x/y", dir.getProperty("url"));
		assertEquals("s3://k:s@host/bkt/x/y/f.txt", ((Properties) out.get(1)).getProperty("url"));
	}
}
