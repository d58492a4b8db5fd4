/*
 * Checked exception carrying either a message or a wrapped cause.
 */
package com.talronex.cryptolib.utils;

public class RequestException extends Exception {
	public RequestException(String message) {
		super(message);
	}

	public RequestException(Throwable cause) {
		super(cause);
	}
}
