/*
 * Checked exception with a per-instance integer errorCode; constructors given no code use -1, and
 * the no-argument form also supplies a default message.
 */
package com.nornedex.positioning.exceptions;

public class GeneralLibraryException extends Exception {
	public final int errorCode;

	public String getMessage() {
		return super.getMessage();
	}

	public GeneralLibraryException(String errorMessage) {
		super(errorMessage);
		this.errorCode = -1;
	}

	public GeneralLibraryException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public GeneralLibraryException() {
		super("Unknown error");
		this.errorCode = -1;
	}
}
