/*
 * The one checked failure of the OpenPGP classes. reason tells callers what went wrong without
 * parsing the text: 0 unspecified, 1 bad format, 2 wrong password, 3 no fitting key, 4 password
 * needed, 5 key needed, 6 integrity (MDC) failure, 7 detached signature, 8 session-key check
 * failed, 10 post-quantum keys not available in this Java.
 */
package com.branevik.utils.openpgp;

import java.io.IOException;

public class PgpException extends IOException {

	private static final long serialVersionUID = 1L;

	public final int reason;

	public PgpException(String message) {
		this(0, message, null);
	}

	public PgpException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public PgpException(int reason, String message) {
		this(reason, message, null);
	}

	public PgpException(int reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}
}
