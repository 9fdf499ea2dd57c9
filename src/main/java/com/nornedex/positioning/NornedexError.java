/*
 * Holds an error as a code and message pair, and reports errors to the app as broadcast intents.
 * reportError puts the code and message under EXTRA_ERROR_CODE and EXTRA_ERROR_MESSAGE and sends
 * an intent with action ERROR_INTENT. A receiver registered for that action reads the values back
 * with the same two keys. Results.getError builds instances of this class from its own error
 * fields.
 */
package com.nornedex.positioning;

import android.content.Context;
import android.content.Intent;

public class NornedexError {
	public static String ERROR_INTENT = "com.nornedex.positioning.error";
	
	/**
	 * Error codes
	 */
	public static final int ERROR_CODE_NOT_ENOUGH_DATA = 0;
	public static final int ERROR_CODE_SERVER_ERROR = 1;
	public static final int ERROR_CODE_SENDING_OF_DATA_FAILED = 2;
	public static final int CLIENT_ERROR_INSUFFICIENT_WIFI = 100;
	public static final int CLIENT_ERROR_COULD_NOT_CONNECT_TO_SERVER = 101;
	public static final int INVALID_RESPONSE = 200;
	public static final int CLIENT_ERROR_INVALID_SERVER = 102;
	
	/**
	 * Error keys
	 */
	public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	
	public int errorCode;
	public String errorMessage;
	
	public NornedexError(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * No package or component is set on the intent, unlike the completion broadcast in
	 * VerificationRequest, so delivery is not limited to this app's package.
	 */
	public static void reportError(Context context, int errorCode, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		errorIntent.putExtra(EXTRA_ERROR_CODE, errorCode);
		errorIntent.setAction(ERROR_INTENT);
		context.sendBroadcast(errorIntent);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
