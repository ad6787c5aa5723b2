/*
 * No private key is at hand for the operation.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class NoPrivateKeyFoundException extends PGPException {

	private static final long serialVersionUID = 1L;

	public NoPrivateKeyFoundException(String message) {
		super(message);
	}
}
