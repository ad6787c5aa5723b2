/*
 * Exercises Current, which holds the Actor bound to the running thread and checks paths, URLs,
 * profiles and task places against that actor's Scope fields. pathMode and endpointMode each take
 * off, report or enforce, and an optional reporter receives each finding. The modes and the
 * reporter are static, so reset() restores them and unbinds after every test; without it, one
 * test's settings would carry into the next.
 */
package com.branevik.rbac;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CurrentTest {
	final Vector<String> reports = new Vector<>();

	/**
	 * The actor's path scope is the given roots, and its only endpoint is a single host. Its
	 * profile rule names only "mine" and shares the path scope.
	 */
	static Actor actor(String kind, String... roots) {
		Actor a = new Actor();
		a.kind = kind;
		a.paths = new Scope(new Vector<>(Arrays.asList(roots)));
		a.endpoints = new Scope(new Vector<>(Arrays.asList("files.example.com")));
		a.profiles = new ProfileRule(new Vector<>(Arrays.asList("mine")), a.paths);
		return a;
	}

	@AfterEach
	void reset() {
		Current.bind(null);
		Current.pathMode = "report";
		Current.endpointMode = "report";
		Current.reporter = null;
	}

	@Test
	void allowsReportsAndEnforces() {
		// Records the kind, the subject and the enforced flag of each report, so the test can see
		// which checks reported.
		Current.reporter = (kind, a, subject, why, enforced) -> reports.add(kind + " " + subject + " " + enforced);
		Actor prev = Current.bind(actor("user", "/home/bob/"));
		assertNull(prev);
		Current.checkPath("/home/bob/a.txt");
		// In report mode, a path outside the root is reported with enforced false but does not
		// throw. The path inside the root reports nothing.
		Current.checkPath("/home/alice/a.txt");
		assertEquals("[guard.path /home/alice/a.txt false]", reports.toString());
		Current.pathMode = "enforce";
		// The .. step leads out of the root, so in enforce mode this path throws.
		assertThrows(SecurityException.class, () -> Current.checkPath("/home/bob/../alice/a.txt"));
		Current.pathMode = "off";
		// off skips the check entirely, even for a path outside every root.
		Current.checkPath("/etc/passwd");

		Current.endpointMode = "enforce";
		Current.checkUrl("https://files.example.com/x", "files.example.com");
		SecurityException e = assertThrows(SecurityException.class, () -> Current.checkUrl("https://u:pw@evil.example.net/x", "evil.example.net"));
		assertTrue(e.getMessage().contains("evil.example.net"));
		// The report subject drops the user and password from the URL.
		assertEquals("guard.endpoint https://evil.example.net/x true", reports.lastElement(), "credentials are stripped from the report");

		// Profiles: named ones pass; others need their URL, which must lie in the scope.
		assertFalse(Current.checkProfile("mine", ""));
		// A named profile returns false; an unnamed one returns true, meaning its URL must still
		// be checked.
		assertTrue(Current.checkProfile("shared", "/sub/"));
		// "sub/" lies inside the actor's root, while /srv/other/ does not.
		Current.checkProfileUrl("shared", "sub/", "/home/bob/");
		assertThrows(SecurityException.class, () -> Current.checkProfileUrl("shared", "", "/srv/other/"));
		assertThrows(SecurityException.class, () -> Current.checkProfileName("shared"));

		// A root-equivalent actor passes everything.
		Actor root = actor("user");
		root.rootEquivalent = true;
		Current.bind(root);
		Current.pathMode = "enforce";
		Current.checkPath("/anything");
		// restore(null) leaves the thread with nothing bound.
		Current.restore(null);
		assertNull(Current.get());
	}

	@Test
	void refusesDotDotHiddenInATaskPlace() {
		Current.bind(actor("job", "/jobs/"));
		Current.checkTaskPlace("/jobs/out/file.txt");
		Current.checkTaskPlace("/jobs/a%20b/");
		// Each place hides a parent step: plain, percent-encoded, double-encoded with a backslash,
		// and joined by a backslash.
		for (String place : new String[] { "/jobs/../etc/", "/jobs/%2e%2e/etc/", "/jobs/%252e%252e%255cetc/", "/jobs/..\\etc" })
			assertThrows(SecurityException.class, () -> Current.checkTaskPlace(place), place);
		// Four levels of encoding are past the three decodes.
		Current.checkTaskPlace("/jobs/%2525252e%2525252e/");
		// Only jobs are judged.
		Current.bind(actor("user", "/jobs/"));
		// checkTaskPlace lets a user actor through even with ..
		Current.checkTaskPlace("/jobs/../etc/");
	}

	@Test
	void wrapCarriesTheActorToAnotherThread() throws Exception {
		Actor a = actor("job", "/jobs/");
		Current.bind(a);
		Actor[] seen = new Actor[2];
		// wrap captures the actor bound when wrap is called, not when the task runs.
		Runnable task = Current.wrap(() -> seen[0] = Current.get());
		Current.bind(null);
		Thread t = new Thread(() -> {
			task.run();
			seen[1] = Current.get();
		});
		t.start();
		// The join is limited to 5 s so a hung thread cannot stall the test.
		t.join(5000);
		assertSame(a, seen[0]);
		assertNull(seen[1], "the running thread gets its own binding back");
		Runnable plain = () -> {};
		assertSame(plain, Current.wrap(plain), "nothing bound: the task is not wrapped");
	}
}
