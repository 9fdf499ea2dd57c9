/*
 * Callback pair for a verification request, reporting a result code with a message, or a Results
 * object.
 */
package com.nornedex.positioning.listeners;

import com.nornedex.positioning.Results;

public interface VerificationRequestListener {
	 public void failedToGetVerification(int resultCode, String resultMessage);
	 public void didGetVerification (Results res);
}
