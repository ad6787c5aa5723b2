/*
 * The checked failure of the key-pair API (PGPKeyPair and its callers); the exceptions package
 * narrows it down. Unlike the engine's PgpException it is not an IOException.
 */
package com.branevik.utils.pgp;

public class PGPException extends Exception {

	private static final long serialVersionUID = 1L;

	public PGPException(String message) {
		super(message);
	}

	public PGPException(String message, Throwable cause) {
		super(message, cause);
	}
}
