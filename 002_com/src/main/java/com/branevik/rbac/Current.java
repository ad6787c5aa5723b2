/*
 * Ties an Actor to the current thread through a ThreadLocal and checks backend paths, task
 * locations, outbound URLs and profile uses against that actor's rules. Callers pair bind with
 * restore in a finally block, and wrap carries the submitting thread's actor onto whatever thread
 * runs a task. Path and endpoint checks obey their volatile mode fields, while task-location and
 * profile refusals always throw. Every refusal goes through refuse, which reports first and throws
 * only when enforced.
 */
package com.branevik.rbac;

import java.net.URLDecoder;

/**
 * The "who am I" handle: a ThreadLocal bound to the Actor the current thread
 * is working for.
 *
 * Unbound resolves to null, which the guards treat as a no-op.
 */
public class Current {
    /**
     * Nothing here clears a binding by itself, so a pooled thread keeps its actor until restore or
     * bind(null) removes it.
     */
    static final ThreadLocal<Actor> holder = new ThreadLocal<Actor>();

    public static Actor get() { return holder.get(); }

    /** Binds an actor to the current thread; returns the previous one. */
    public static Actor bind(Actor a) {
        Actor prev = holder.get();
        // Null removes the entry instead of storing null, so get() returns null either way; the
        // returned previous actor must be handed to restore, usually in a finally block.
        if (a == null) holder.remove(); else holder.set(a);
        return prev;
    }

    /** Restores whatever bind() replaced. */
    public static void restore(Actor prev) {
        if (prev == null) holder.remove(); else holder.set(prev);
    }

    /** Wraps a task so the actor bound at submit time follows it onto whatever thread runs it. */
    public static Runnable wrap(final Runnable task) {
        // The actor is captured on the submitting thread when wrap is called, not when the task
        // runs; with no actor bound or a null task, the task comes back unwrapped.
        final Actor a = get();
        if (a == null || task == null) return task;
        return new Runnable() {
            public void run() {
                Actor prev = bind(a);
                // Restoring in finally puts the running thread back to its own binding even when
                // the task throws.
                try { task.run(); } finally { restore(prev); }
            }
        };
    }

    /** Path guard modes: off / report / enforce. */
    public static volatile String pathMode = "report";

    /** Reentrancy guard: work done while a guard is deciding must not re-trigger the guard and recurse. */
    static final ThreadLocal<Boolean> inGuard = new ThreadLocal<Boolean>();

    /**
     * Checks a backend-path use against the bound actor's Scope.
     *
     * No bound actor, a root-equivalent actor, or an actor without path rules is a
     * no-op. Only enforce mode throws; report mode just reports.
     */
    public static void checkPath(String p) {
        // The mode is read once, so a concurrent change cannot make the early return and the
        // enforce decision disagree.
        String mode = pathMode;
        if (mode == null || mode.equals("off")) return;
        Actor a = get();
        if (a == null || a.rootEquivalent || a.paths == null) return;
        if (inGuard.get() != null) return;          // already inside a guard verdict
        // Set before the rule check, so any checkPath or checkUrl reached from inside that check
        // returns at once instead of recursing; removed in finally so a throwing check cannot
        // leave the thread marked.
        inGuard.set(Boolean.TRUE);
        try {
            String why = a.paths.check(p);
            // In report mode refuse only reports and returns, so the path use goes ahead.
            if (why != null) refuse("guard.path", a, p, why, mode.equals("enforce"));
        } finally { inGuard.remove(); }
    }

    /**
     * Refuses a job's task location that carries a "..", either as written or after
     * URL-decoding it up to three times. Only locations containing '.' or '%' are
     * looked at, and only for non-root actors of kind "job" with path rules.
     * A refusal always throws, whatever pathMode says.
     */
    public static void checkTaskPlace(String place) {
        if (place == null) return;
        // A location with neither '.' nor '%' cannot spell ".." either as written or after
        // decoding, so such values skip the actor lookup entirely.
        if (place.indexOf('.') < 0 && place.indexOf('%') < 0) return;
        Actor a = get();
        if (a == null || a.rootEquivalent) return;
        if (!"job".equals(a.kind) || a.paths == null) return;   // only task-authored work is suspect
        // Backslashes become '/' before every judgement, so Windows-style separators are judged
        // like forward ones.
        String decoded = place.replace('\\', '/');
        boolean dotdot = Scope.hasDotDot(decoded);
        // A value that itself decodes to ".." ("%252e%252e/") is not caught by a match
        // on the raw text, so this has to be decoded before it's judged.
        for (int i = 0; i < 3 && !dotdot; i++) {
            if (decoded.indexOf('%') < 0) break;
            // '+' is escaped first so URLDecoder keeps it as a plus instead of turning it into a
            // space. Each pass strips one level of encoding; the loop stops after three passes,
            // once no '%' is left, or on a decode error, and only what was decoded so far is
            // judged.
            try { decoded = URLDecoder.decode(decoded.replace("+", "%2B"), "UTF8").replace('\\', '/'); }
            catch (Exception e) { break; }
            dotdot = Scope.hasDotDot(decoded);
        }
        // The reported subject and message carry the raw location after Scope.stripCredentials,
        // not the decoded one.
        if (dotdot)
            refuse("guard.path", a, Scope.stripCredentials(place),
                    "a variable put \"..\" into a task's location: " + Scope.stripCredentials(place), true);
    }

    /** Diagnostic sink, called on every refusal before any exception is thrown. Null by default. */
    public static volatile Reporter reporter = null;

    /**
     * Implementations run on the refusing thread, before any SecurityException is thrown.
     */
    public interface Reporter { void report(String kind, Actor a, String subject, String why, boolean enforced); }

    /**
     * Checks an outbound URL/host against the bound actor's endpoint rules.
     * Same off/report/enforce and root no-op behaviour as checkPath.
     */
    public static void checkUrl(String url, String host) {
        String mode = endpointMode;
        if (mode == null || mode.equals("off")) return;
        Actor a = get();
        if (a == null || a.rootEquivalent || a.endpoints == null) return;
        if (inGuard.get() != null) return;
        inGuard.set(Boolean.TRUE);
        try {
            String why = a.endpoints.check(url, host);
            if (why != null) {
                // Only the URL, passed through Scope.stripCredentials, is reported as the subject;
                // the host is used for the check alone.
                refuse("guard.endpoint", a, Scope.stripCredentials(url), why, mode.equals("enforce"));
            }
        } finally { inGuard.remove(); }
    }

    /** Endpoint guard modes: off / report / enforce. */
    public static volatile String endpointMode = "report";

    /** Reports a refusal and, when enforced, throws a SecurityException. */
    static void refuse(String kind, Actor a, String subject, String why, boolean enforced) {
        Reporter r = reporter;
        // Throwable is swallowed so a failing reporter can neither break report mode nor stop
        // enforce mode from throwing below.
        if (r != null) { try { r.report(kind, a, subject, why, enforced); } catch (Throwable t) { /* alerting never breaks an access decision */ } }
        if (enforced) throw new SecurityException("Access denied: " + why);
    }

    /**
     * Checks whether the bound actor may use the named profile. Returns true when
     * the verdict needs the profile's URL, which checkProfileUrl then judges.
     * A refusal always throws.
     */
    public static boolean checkProfile(String name, String rest) {
        Actor a = get();
        if (a == null || a.rootEquivalent || a.profiles == null) return false;
        // Unlike the path and endpoint checks, this one never sets inGuard itself; it only returns
        // false while another guard's verdict is in progress.
        if (inGuard.get() != null) return false;
        String why = a.profiles.check(name, rest);
        if (why == null) return false;
        // An identity test against the ProfileRule.NEEDS_URL constant; on true the caller is
        // expected to fetch the profile's URL and pass it to checkProfileUrl.
        if (why == ProfileRule.NEEDS_URL) return true;
        refuse("guard.profile", a, name, why, true);
        return false;
    }

    /** Checks a profile use together with the URL the profile points to. A refusal always throws. */
    public static void checkProfileUrl(String name, String rest, String profileUrl) {
        Actor a = get();
        if (a == null || a.rootEquivalent || a.profiles == null) return;
        if (inGuard.get() != null) return;
        String why = a.profiles.checkUrl(name, rest, profileUrl);
        if (why != null) refuse("guard.profile", a, name, why, true);
    }

    /** Checks a profile name on its own. A refusal always throws. */
    public static void checkProfileName(String name) {
        Actor a = get();
        if (a == null || a.rootEquivalent || a.profiles == null) return;
        // There is no inGuard test here, so this check still runs while another guard is deciding.
        String why = a.profiles.checkName(name);
        if (why != null) refuse("guard.profile", a, name, why, true);
    }
}
