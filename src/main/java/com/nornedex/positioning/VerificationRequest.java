/*
 * Verification request that gathers Wi-Fi scans and passes them, with location and GPS data, to
 * HTTPComm.verify. startProcessingRequest sets PENDING_SCAN, starts the shared Positioning.scanner
 * with this request, and starts a timeout. The scanner then calls startHttpRequest with its scan
 * rounds, and the HTTP call runs on a new thread. The outcome goes to the listener if one was
 * given, or else to a completion broadcast; requestState then becomes DONE or FAILED, and
 * TimeToLive may set TIMEOUT after 30 seconds.
 */
package com.nornedex.positioning;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.nornedex.positioning.exceptions.APIKeyException;
import com.nornedex.positioning.exceptions.GeneralLibraryException;
import com.nornedex.positioning.listeners.VerificationRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class VerificationRequest implements Request{
	
	public static final int NORMAL_VERIFICATION = 0; 
	public static final int ASSISTED_VERIFICATION = 1;
	public static final String VERIFICATION_REQUEST_SUCCESS = "com.nornedex.positioning.verificationsrequest.success";
	public static final String VERIFICATION_REQUEST_FAIL = "com.nornedex.positioning.verificationsrequest.fail";
	
	// Instance variables.
	private Results result;
	/**
	 * volatile because the TimeToLive thread and the HTTP thread both write it, while other
	 * threads read it through getRequestState.
	 */
	public volatile int requestState = Request.REQUEST_STATE_NEW;
	public long requestId;
	/**
	 * Only the JSON constructor sets this; the listener constructor leaves it at 0, which equals
	 * REQUEST_TYPE_RECOMMENDATION.
	 */
	public int requestType;
	
	private String[] listIds;
	private String locationId;
	private String locationName;
	private boolean shouldVerify;
	private boolean isReference;
	private Location gpsPosition;
	private double gpsAccuracy;
	private boolean reportResults;
	private ArrayList<ArrayList<String[]>> scanResults;
	private String apiKey;
	private HTTPComm http;
	private Context context;
	private final VerificationRequestListener listener;
	
	/**
	 * Listener form: no context is stored, and because listener is non-null, results always go to
	 * the listener callbacks. shouldVerify, gpsAccuracy and reportResults keep their defaults of
	 * false, 0 and false.
	 */
	public VerificationRequest(VerificationRequestListener listener,
			String apiKey,String locationId, String locationName, String[] listIds, boolean isReference, Location gps) {
		this.listener = listener;
		this.apiKey = apiKey;
		this.locationId = locationId;
		this.locationName = locationName;
		this.listIds = listIds;
		this.isReference = isReference;
		this.gpsPosition = gps;
		// Creation time in milliseconds, kept unique by QueueManager, doubles as the id that
		// TimeToLive(long) looks up in QueueManager.
		requestId = QueueManager.newRequestId();
		http = new HTTPComm();
	}
	
	/**
	 * Broadcast form: listener is null, so the outcome is sent by sendRequestCompleted through
	 * context. gpsPosition must be a JSON array of latitude then longitude; for example, [59.9,
	 * 10.7] gives latitude 59.9 and longitude 10.7.
	 */
	public VerificationRequest(Context context, String apiKey, Scanner scanner, int requestType, String locationId,
			String locationName, String[] listIds, boolean shouldVerify, boolean isReference, JSONArray gpsPosition,
			double gpsAccuracy, boolean reportResults) throws Exception {
		this.listener = null;
		this.requestType = requestType;
		this.requestId = QueueManager.newRequestId();
		this.locationId = locationId;
		this.locationName = locationName;
		this.listIds = listIds;
		this.shouldVerify = shouldVerify;
		this.isReference = isReference;
		// Parses the gps coordinates.
		double lat;
		double lon;
		try {
			lat = gpsPosition.getDouble(0);
			lon = gpsPosition.getDouble(1);
		} catch (JSONException e) {
			// A missing or non-numeric element ends up here; the JSONException is not chained, so
			// callers see only this message.
			throw new Exception("Invalid coordinates");
		}
		
		this.gpsPosition = new Location("gps");
		this.gpsPosition.setLatitude(lat);
		this.gpsPosition.setLongitude(lon);
		// The accuracy is kept as a double field and, narrowed to float, on the Location passed to
		// http.verify.
		this.gpsPosition.setAccuracy((float) gpsAccuracy);
		this.gpsAccuracy = gpsAccuracy;
		this.reportResults = reportResults;
		this.apiKey = apiKey;
		this.context = context;
		http = new HTTPComm();
	}

	public long getRequestId(){
		return requestId;
	}
	
	public int getRequestState(){
		return requestState;
	}
	
	public void setRequestState(int requestState){
		this.requestState = requestState;
	}

	public Results getResult(){
		return result;
	}
	
	public void setResult(Results result){		
		this.result = result;
	}
 
	public String[] getListId() {
		return listIds;
	}

	public void setListId(String[] listId) {
		this.listIds = listId;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public boolean isShouldVerify() {
		return shouldVerify;
	}

	public void setShouldVerify(boolean shouldVerify) {
		this.shouldVerify = shouldVerify;
	}

	public boolean isReference() {
		return isReference;
	}

	public void setReference(boolean isReference) {
		this.isReference = isReference;
	}
	
	public Location getGpsPosition(){
		return gpsPosition;
	}
	
	public void setGpsPosition(Location gpsPosition){
		this.gpsPosition = gpsPosition;
	}
	
	public double getGpsAccuracy(){
		return gpsAccuracy;
	}
	
	public void setGpsAccuracy(double gpsAccuracy){
		this.gpsAccuracy = gpsAccuracy;
	}
	
	public ArrayList<ArrayList<String[]>> getScanResults() {
		return scanResults;
	}
	
	/**
	 * Scanner.scanIsFinished calls this once it has NUMBER_OF_SCANS rounds or stops early. The
	 * method returns at once because the work runs on a new thread. deviceId is the Wi-Fi MAC
	 * address Scanner read when it was built.
	 */
	public void startHttpRequest(final ArrayList<ArrayList<String[]>> scanResults) {
		this.scanResults = scanResults;
		final String deviceId = Positioning.scanner.getMacAddress();
		
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A failure ends at the failure callback, or, without a listener, at a completion
				// broadcast that carries the error; the state then becomes FAILED, else DONE.
				String error = null;
				// This default is used for an APIKeyException; a GeneralLibraryException replaces
				// it with its own errorCode.
				int errorCode = APIKeyException.errorCode;
				try {
					// setResult runs only if verify returns normally; if verify throws, result
					// keeps its earlier value, which is null for a fresh request.
					setResult(http.verify(scanResults, locationId, locationName, deviceId, apiKey, gpsPosition, shouldVerify, isReference, requestType, listIds));
				} catch (GeneralLibraryException e) {
					error = e.getMessage();
					errorCode = e.errorCode;
				} catch (APIKeyException e) {
					error = e.getMessage();
				}
				
				// The listener branch chooses failure by result == null, not by error. So a verify
				// call that returns null without throwing reaches failedToGetVerification with a
				// null message.
				if (listener == null) {
					sendRequestCompleted(error);
				} else if (result == null) {
					listener.failedToGetVerification(errorCode, error);
				} else {
					listener.didGetVerification(result);
				}
				// Runs after the callback or broadcast, and overwrites any TIMEOUT that TimeToLive
				// set earlier.
				setRequestState(result != null ? Request.REQUEST_STATE_DONE : Request.REQUEST_STATE_FAILED);
			}
		}).start();
	}
	
	/**
	 * Tells the Positioning of this context that the request ended, for a request made without a
	 * listener.
	 */
	private void sendRequestCompleted(String error) {
		Intent intent = new Intent(Request.REQUEST_COMPLETED_ACTION);
		intent.putExtra(Request.REQUEST_ID_EXTRA, requestId);
		// The APP_PACKAGE_STRING extra carries the class name of context, not a package name.
		intent.putExtra(Positioning.APP_PACKAGE_STRING, context.getClass().getName());
		// A missing error extra marks the request as successful.
		if (error != null) {
			intent.putExtra(Request.REQUEST_ERROR_EXTRA, error);
		}
		// setPackage limits delivery to receivers in context's own app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * The state becomes PENDING_SCAN before the scan starts, and the 30-second timer starts only
	 * after scanner.start returns.
	 */
	public void startProcessingRequest(){
		setRequestState(Request.REQUEST_STATE_PENDING_SCAN);
		// false selects a primary scan. Because the request is non-null, Scanner clears its
		// buffers and begins scanning.
		Positioning.scanner.start(false, this);
		new TimeToLive(this);
	}

	/**
	 * Uses the id form, which acts only if QueueManager returns this request for the id.
	 * startProcessingRequest uses the direct form, so calling both starts two timers.
	 */
	public void startTimeToLive() {
		new TimeToLive(requestId);
	}
	
}
