/*
 * The private key does not belong to the public key.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class WrongPrivateKeyException extends PGPException {

	private static final long serialVersionUID = 1L;

	public WrongPrivateKeyException(String message) {
		super(message);
	}
}
