/*
 * Raised when FIPS mode refuses an algorithm or a use. Unchecked, so the gates can stand in code
 * paths that declare only IOException, and callers that care catch it by name.
 */
package com.branevik.utils.fips;

public class FipsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FipsException(String message) {
		super(message);
	}
}
