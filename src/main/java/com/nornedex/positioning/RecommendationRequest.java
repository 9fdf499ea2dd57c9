/*
 * Runs one recommendation request through the shared queue: QueueManager starts it, it starts the
 * scanner, then it asks the server over HTTP on its own thread and hands the places to the
 * listener. Its state moves from new to pending scan to pending HTTP to done, and the queue worker
 * advances once it reaches done. startProcessingRequest must run before startHttpRequest, because
 * only it creates the scanner whose MAC address the HTTP call sends. Positioning calls
 * startHttpRequest when the scanner broadcast for this request's id arrives.
 */
package com.nornedex.positioning;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.nornedex.positioning.data.NornedexLocation;
import com.nornedex.positioning.exceptions.APIKeyException;
import com.nornedex.positioning.exceptions.GeneralLibraryException;
import com.nornedex.positioning.listeners.RecommendationRequestListener;

import java.util.ArrayList;

class RecommendationRequest implements Request, Parcelable {
	private volatile int requestState;
	private long requestId;
	private ArrayList<NornedexLocation> recommendation;
	
	private String[] listIds;
	private Location gpsPosition;
	private HTTPComm http = new HTTPComm();
	private String apiKey;
	private ArrayList<ArrayList<String[]>> scanResults;
	private Scanner scanner;
	private RecommendationRequestListener listener;
	private Context context;
	
	

	/**
	 * The scanner stays unset here, and no scan starts until the queue calls
	 * startProcessingRequest.
	 */
	public RecommendationRequest(Context context, RecommendationRequestListener listener, String APIKEY, String[] listIds, Location gps) {
		this.context = context;
		// IDs come from the millisecond clock, kept unique by QueueManager.
		this.requestId = QueueManager.newRequestId();
		this.requestState = Request.REQUEST_STATE_NEW;
		this.listIds = listIds;
		gpsPosition = gps;
		this.apiKey = APIKEY;
		this.listener  = listener;
	}
	

	public long getRequestId() {
		return requestId;
	}

	public int getRequestState() {
		return requestState;
	}

	public void setRequestState(int state){
		requestState = state;
	}
	
	public String[] getListId() {
		return listIds;
	}


	public void setListId(String[] listIds) {
		this.listIds = listIds;
	}



	public ArrayList<NornedexLocation> getRecommendation() {
		return recommendation;
	}



	public void setRecommendation(ArrayList<NornedexLocation> recommendation) {
		this.recommendation = recommendation;
	}



	public ArrayList<ArrayList<String[]>> getScanResults() {
		return scanResults;
	}

	public void startHttpRequest(final ArrayList<ArrayList<String[]>> scanResults){
		this.scanResults = scanResults;
		setRequestState(Request.REQUEST_STATE_PENDING_HTTP);
		//Threading
		final String deviceId = scanner.getMacAddress();
		new Thread(new Runnable() {
			public void run() {
				try {
					// The result is stored before the listener runs, so the listener can read it
					// through getRecommendation or Positioning.getRecommendations while the
					// request is still queued.
					setRecommendation(http.getRecommendation(scanResults, apiKey, gpsPosition,deviceId,listIds));
					listener.didGetRecommendation(recommendation);
				} catch (APIKeyException e) {
					listener.failedToGetRecommendation(APIKeyException.errorCode, e.getMessage());
				} catch (GeneralLibraryException e) {
					listener.failedToGetRecommendation(e.errorCode, e.getMessage()); 
				}
				// Reached after success and after either caught failure, so the queue worker moves
				// on; cleanQueue then drops the request on the next addRequest, after which it can
				// no longer be looked up by id.
				setRequestState(Request.REQUEST_STATE_DONE);
			}
		}).start();		
	}

	

	public void startProcessingRequest(){
		// Leaving the new state first means hasNext and next no longer pick this request, so it is
		// started once.
		setRequestState(Request.REQUEST_STATE_PENDING_SCAN);

		if (scanner==null) {
			scanner = new Scanner(context, context.getPackageName());	
		}
		scanner.start(false,this);

		startTimeToLive();
	}
	
	public void startTimeToLive(){
			new TimeToLive(requestId);
	}
	
	@Override
	public int describeContents(){ 
		return 0; 
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		// The Parcel constructor must read fields in this same order; context, listener, scanner
		// and scan results are not written, so a request rebuilt from a parcel has none of them.
		dest.writeInt(requestState);
		dest.writeLong(requestId);
		dest.writeTypedList(recommendation);		
		dest.writeStringArray(listIds);
		dest.writeParcelable(gpsPosition, flags);
		dest.writeString(apiKey);

	}
	
	public static final Parcelable.Creator<RecommendationRequest> CREATOR = new Parcelable.Creator<RecommendationRequest>() {
		public RecommendationRequest createFromParcel(Parcel in) {
			return new RecommendationRequest(in);
		}

		public RecommendationRequest[] newArray(int size) {
			return new RecommendationRequest[size];
		}
	};	

	private RecommendationRequest(Parcel in){
		requestState = in.readInt();
		requestId = in.readLong();
		recommendation = new ArrayList<NornedexLocation>();
		in.readTypedList(recommendation, NornedexLocation.CREATOR);
		listIds = in.createStringArray();
		gpsPosition = in.readParcelable(Location.class.getClassLoader());
		apiKey = in.readString();
	}
	public static final String RECOMMENDATION_REQUEST_SUCCESS = "com.nornedex.positioning.recommendationrequest.success";
	public static final String RECOMMENDATION_REQUEST_FAIL = "com.nornedex.positioning.recommendationrequest.fail";
	public static final String INTENT_RESULT = "recommendationResult";

	/**
	 * Same values as Positioning's ASSISTED_RECOMMENDATION and NORMAL_RECOMMENDATION (2 and 3).
	 */
	public static final int ASSISTED_RECOMMENDATION = 2;
	public static final int NORMAL_RECOMMENDATION = 3;
	

}
