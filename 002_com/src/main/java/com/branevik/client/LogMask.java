package com.branevik.client;

import java.util.regex.Pattern;

/** Hides secrets (URL passwords, tokens, signatures, keys) in text bound for logs and error messages. */
public class LogMask {
	static final String HIDDEN = "********";
	static final String NAMES = "password|passwd|pwd|pass|secret|client_secret|access_token|refresh_token|id_token|token|sig|signature|x-amz-signature|x-amz-security-token|x-amz-credential|sas_token|apikey|api_key|account_key|accountkey|code_verifier|assertion|client_assertion";
	static final Pattern[] PATTERNS = {
			// user:password@ in a URL
			Pattern.compile("(://[^/\\s:@]*:)([^@\\s]*?)(@)"),
			// name=value in a query or form
			Pattern.compile("(?i)(\\b(?:" + NAMES + ")=)([^&\\s\"'<>]+)()"),
			// "name":"value" in JSON
			Pattern.compile("(?i)(\"(?:" + NAMES + ")\"\\s*:\\s*\")([^\"]*)(\")"),
			// Authorization schemes
			Pattern.compile("(?i)(\\b(?:bearer|basic)\\s+)([A-Za-z0-9._~+/=-]{8,})()"),
	};

	public static String mask(String s) {
		if (s == null)
			return null;
		for (int x = 0; x < PATTERNS.length; x++)
			s = PATTERNS[x].matcher(s).replaceAll("$1" + HIDDEN + "$3");
		return s;
	}

	/** The masked text cut to at most max characters, "..." marking a cut; null gives "". */
	public static String clip(String s, int max) {
		s = mask(s == null ? "" : s);
		return s.length() > max ? s.substring(0, max) + "..." : s;
	}
}
