/*
 * Carries a commit of scan data tied to a location id, a name, list ids, verify and reference
 * flags, and a GPS fix parsed from a two-element JSON array. startProcessingRequest marks the
 * request as waiting for a scan, passes the request itself to the scanner and starts a TimeToLive
 * keyed by the request id. startHttpRequest stores the scan results it receives and uploads them
 * through HTTPComm.verify on a new thread. That thread then writes the final state, which other
 * threads read through getRequestState.
 */
package com.nornedex.positioning;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nornedex.positioning.exceptions.APIKeyException;
import com.nornedex.positioning.exceptions.GeneralLibraryException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A commit request that sends collected scan results along with a location id, name and GPS
 * position. Its state is 0 when built, 1 once processing starts, and 3 after the HTTP call succeeds
 * or 101 after it fails.
 */
class DataCommitRequest implements Request {

	private long requestId;
	/**
	 * Volatile so that the state written by the upload thread is seen by threads that poll
	 * getRequestState.
	 */
	private volatile int requestState;
	private String[] listIds;
	public static final int COMMIT = 4;	
	private Results result;
	private String locationId;
	private String locationName;
	private boolean shouldVerify;
	private boolean isReference;
	private Location gpsPosition;
	private double gpsAccuracy;
	private Scanner scanner;
	private String apiKey;
	private Context context;
	/**
	 * Stays null until startHttpRequest runs, so getScanResults returns null before then.
	 */
	private ArrayList<ArrayList<String[]>> scanResults;
	private int requestType;
	private HTTPComm http;

	public DataCommitRequest(Context context, String apiKey, Scanner scanner,
			int dataCommitRequestType, String locationId, String locationName,
			String[] listId, boolean shouldVerify, boolean isReference,
			JSONArray jsonLatLong, double gpsAccuracy, int dataCommitNumber)
			throws Exception {
		this.requestType = dataCommitRequestType;
		// QueueManager keeps ids apart for commits built in the same millisecond.
		this.requestId = QueueManager.newRequestId();
		this.requestState = Request.REQUEST_STATE_NEW;
		this.locationId = locationId;
		this.locationName = locationName;
		this.listIds = listId;
		this.shouldVerify = shouldVerify;
		this.isReference = isReference;

		// These defaults never reach the Location, because any parse failure throws before it is
		// built.
		double lat = 0.0;
		double lon = 0.0;

		// getDouble fails on a missing index or a non-numeric entry. For example, [59.3] parses
		// the latitude but fails at index 1, and the message reads "lat:59.3 lon:NaN", since
		// optDouble yields NaN there.
		try {
			lat = jsonLatLong.getDouble(0);
			lon = jsonLatLong.getDouble(1);
		} catch (JSONException e) {
			throw new Exception("Could not parse supplied GPS coordinates, got lat:"
					+ jsonLatLong.optDouble(0)
					+ " lon:"
					+ jsonLatLong.optDouble(1));
		}
		// The Location only carries latitude and longitude; the accuracy is kept in its own field.
		this.gpsPosition = new Location(LocationManager.GPS_PROVIDER);
		this.gpsPosition.setLatitude(lat);
		this.gpsPosition.setLongitude(lon);

		this.gpsAccuracy = gpsAccuracy;
		this.scanner = scanner;
		this.apiKey = apiKey;
		this.context = context;

		http = new HTTPComm();
	}

	@Override
	public long getRequestId() {
		return requestId;
	}

	@Override
	public int getRequestState() {
		return requestState;
	}

	@Override
	public void setRequestState(int requestState) {
		this.requestState = requestState;
	}

	public Results getResult() {
		return result;
	}

	public void setResult(Results result) {
		this.result = result;
	}
	
	public String[] getListIds() {
		return listIds;
	}

	public void setListId(String[] listIds) {
		this.listIds = listIds;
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

	public Location getGpsPosition() {
		return gpsPosition;
	}

	public void setGpsPosition(Location gpsPosition) {
		this.gpsPosition = gpsPosition;
	}

	public double getGpsAccuracy() {
		return gpsAccuracy;
	}

	public void setGpsAccuracy(double gpsAccuracy) {
		this.gpsAccuracy = gpsAccuracy;
	}

	public ArrayList<ArrayList<String[]>> getScanResults() {
		return scanResults;
	}

	@Override
	public void startHttpRequest(final ArrayList<ArrayList<String[]>> scanResults) {
		this.scanResults = scanResults;
		// The device id is read on the calling thread, before the worker thread starts.
		final String deviceId = scanner.getMacAddress();

		new Thread(new Runnable() {
			public void run() {
				// A failure is broadcast as a NornedexError and leaves the request FAILED.
				int state = Request.REQUEST_STATE_DONE;
				try {
					http.verify(scanResults, locationId, locationName,
							deviceId, apiKey, gpsPosition, shouldVerify,
							isReference, requestType, listIds);
				} catch (GeneralLibraryException e) {
					e.printStackTrace();
					state = Request.REQUEST_STATE_FAILED;
					NornedexError.reportError(context, e.errorCode, e.getMessage());
				} catch (APIKeyException e) {
					e.printStackTrace();
					state = Request.REQUEST_STATE_FAILED;
					NornedexError.reportError(context, APIKeyException.errorCode, e.getMessage());
				}

				// Written only after verify returns or one of the two caught exceptions is
				// handled, so the state never shows DONE while the upload is still running.
				setRequestState(state);
			}
		}).start();
	}

	@Override
	public void startProcessingRequest() {
		// The state is set before the scanner starts, so the request already reads as pending when
		// the scanner gets it.
		setRequestState(Request.REQUEST_STATE_PENDING_SCAN);
		scanner.start(false, this);
		startTimeToLive();
	}

	@Override
	public void startTimeToLive() {
		// Only the request id is given, and the instance is not kept by this request.
		new TimeToLive(requestId);
	}
}
