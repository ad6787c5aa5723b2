/*
 * No public key was found in the given input, or it is not an OpenPGP key.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class NoPublicKeyFoundException extends PGPException {

	private static final long serialVersionUID = 1L;

	public NoPublicKeyFoundException(String message) {
		super(message);
	}

	public NoPublicKeyFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
