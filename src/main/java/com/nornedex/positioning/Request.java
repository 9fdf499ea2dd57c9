/*
 * Shared contract for queued positioning requests: type codes, state codes, and the broadcast
 * action and extra names. In VerificationRequest, startProcessingRequest sets PENDING_SCAN and
 * starts the scanner. The scanner then passes its scan rounds to startHttpRequest, and the request
 * ends DONE, FAILED or TIMEOUT.
 */
package com.nornedex.positioning;

import java.util.ArrayList;

interface Request {
	/**
	 * Request Types
	 */
	public final static int REQUEST_TYPE_RECOMMENDATION = 0;
	public final static int REQUEST_TYPE_VERIFY_LOCATION = 1;
	public final static int REQUEST_TYPE_DATA_COMMIT = 2;
	/**
	 * Request States
	 */
	public final static int REQUEST_STATE_NEW = 0;
	public final static int REQUEST_STATE_PENDING_SCAN = 1;
	public final static int REQUEST_STATE_PENDING_HTTP = 2;
	public final static int REQUEST_STATE_DONE = 3;
	/**
	 * FAILED (101) and TIMEOUT (102) both lie above this bound of 100, so one state >=
	 * REQUEST_STATE_FAILED_MIN test covers both failure states.
	 */
	public final static int REQUEST_STATE_FAILED_MIN = 100;

	public final static int REQUEST_STATE_FAILED = 101;
	public final static int REQUEST_STATE_TIMEOUT = 102;
	
	/**
	 * Request Broadcasts
	 */
	public final static String REQUEST_ID_EXTRA = "request";
	public final static String REQUEST_ERROR_EXTRA = "error";
	
	public final static String REQUEST_COMPLETED_ACTION = "com.nornedex.positioning.request.complete";
	public final static String REQUEST_FAILED_ACTION = "com.nornedex.positioning.request.failed";
	/**
	 * Interface functions
	 */
	public void startProcessingRequest();
	/**
	 * Holds one inner list per scan round, and each row is a String[3] of BSSID, level and SSID,
	 * as Scanner builds it.
	 */
	public void startHttpRequest(ArrayList<ArrayList<String[]>> scanResults);
	public void startTimeToLive();
	public long getRequestId();
	public int getRequestState();
	public void setRequestState(int i);
}
