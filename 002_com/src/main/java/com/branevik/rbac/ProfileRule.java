package com.branevik.rbac;

import java.util.Vector;

/**
 * Which profiles an actor may use: those named, and, when urls is set, any other profile whose URL
 * (with the rest of the reference appended) lies in urls. A check answers null when allowed.
 */
public class ProfileRule {
	/** The answer of check when only the profile's URL can decide; compared by identity. */
	public static final String NEEDS_URL = new String("the profile's URL decides");
	final Vector<String> names;
	final Scope urls;

	public ProfileRule(Vector<String> names, Scope urls) {
		this.names = names;
		this.urls = urls;
	}

	public String check(String name, String rest) {
		if (checkName(name) == null)
			return null;
		return urls != null ? NEEDS_URL : refusal(name);
	}

	public String checkUrl(String name, String rest, String profileUrl) {
		if (checkName(name) == null)
			return null;
		if (urls == null || profileUrl == null)
			return refusal(name);
		String why = urls.check(profileUrl + (rest == null ? "" : rest));
		return why == null ? null : "the profile " + name + " points outside the actor's scope: " + why;
	}

	public String checkName(String name) {
		return names.contains(name) ? null : refusal(name);
	}

	String refusal(String name) {
		return "the profile " + name + " is not allowed";
	}
}
