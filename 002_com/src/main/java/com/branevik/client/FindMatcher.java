package com.branevik.client;

import java.util.Properties;
import java.util.Vector;

/**
 * The search filter of a listing: every keyword must be found, ignoring case, in the item's name
 * or its keywords, or with keywords_only in its keywords alone.
 */
public class FindMatcher {
	final String[] words;
	final boolean by_name;

	public FindMatcher(String folder, Vector out, Properties filters) {
		words = SearchList.words(filters);
		by_name = SearchList.byName(filters);
	}

	public boolean accept(Properties item) {
		String text = ((by_name ? item.getProperty("name", "") + "\n" : "") + item.getProperty("keywords", "")).toLowerCase();
		for (int x = 0; x < words.length; x++)
			if (text.indexOf(words[x].toLowerCase()) < 0)
				return false;
		return true;
	}
}
