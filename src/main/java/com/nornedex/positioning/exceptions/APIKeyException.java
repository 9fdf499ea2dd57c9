/*
 * Checked exception for API key problems, whose errorCode is a fixed class constant of 3.
 */
package com.nornedex.positioning.exceptions;

public class APIKeyException extends Exception {
	public static final int errorCode = 3;

	public String getMessage() {
		return super.getMessage();
	}

	public APIKeyException() {
		super();
	}

	public APIKeyException(String detailMessage) {
		super(detailMessage);
	}
}
