package com.nornedex.positioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.nornedex.positioning.data.Recommendation;
import com.nornedex.positioning.data.NornedexLocation;
import com.nornedex.positioning.exceptions.APIKeyException;
import com.nornedex.positioning.exceptions.GeneralLibraryException;
import com.nornedex.positioning.listeners.ListRequestListener;
import com.nornedex.positioning.listeners.RecommendationRequestListener;
import com.nornedex.positioning.listeners.VerificationRequestListener;
import com.nornedex.positioning.listeners.dataCommitRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself for six internal actions when constructed and relays their results as
 * broadcasts on POSITIONING_COMPLETED_INTENT; finish() unregisters it.
 */
public class Positioning extends BroadcastReceiver {

	private String APP_PACKAGE_NAME;
	public static final String LIST_ID_FOURQUARE = "FSQ";
	public static final String LIST_ID_FACTUAL = "FACT";

	public static final String POSITIONING_INTENT_TYPE = "type";
	public static final String POSITIONING_HAS_ERROR = "hasError";
	public static final String POSITIONING_ERROR_MESSAGE = "errorMessage";
	public static final String ERROR_NO_CONNECTION = "Could not find an data connection.";
	public static final String ERROR_WIFI_DISABLED_NOT_FORCED = "WiFi was disabled and library has forceWifiOn set to false";
	private static final boolean DEBUG_MODE = false;	

	/*
	 * Enum output type definition
	 */
	public static final int NORMAL_VERIFICATION_OUTPUT = 0;
	public static final int DETAILED_VERIFICATION_OUTPUT = 1;

	/* GPS Object Parameter Names */
	public static final String GPS_LONGITUDE = "longitude";
	public static final String GPS_LATITUDE = "latitude";

	/**	Intent types sent to client**/
	private String POSITIONING_COMPLETED_INTENT;

	/* Requests types** */
	public static final int NORMAL_VERIFICATION = 0;
	public static final int ASSISTED_VERIFICATION = 1;
	public static final int ASSISTED_RECOMMENDATION = 2;
	public static final int NORMAL_RECOMMENDATION = 3;
	public static final int COMMIT = 4;

	public static final int GPS_POSITION_RESPONSE = 6;
	public static final int LOCATION_LIST_RESPONSE = 7;

	/** Intent package private strings for IPC */
	public static final String APP_PACKAGE_STRING = "appPackage";

	private static final String INTENT_ERROR_MESSAGE = "errorMessage";
	private static final String INTENT_ERROR_CODE = "errorCode";

	private static final String ACTION_LOCATION_LIST_FETCHING_FAILED = "com.nornedex.positioning.location_list_fetching_fail";
	private static final String TAG = "Positioning.java";

	public static final double NOSCORE = -1;
	public static final double NOACCURACY = -1;

	private Context context;
	protected static Scanner scanner;
	private Locator locator;

	private double finalAccuracy;
	private double[] latestKnownCoordinates;
	private String apiKey;

	private ArrayList<Recommendation> recommendations;
	private Boolean isActive = false;
	protected Context currentContext;

	private Build build;
	private String deviceID;

	private static ArrayList<NornedexLocation> privateLocations;

	private Handler handler;

	private Boolean forceWifiOn = true;

	/**
	 * Positioning utility object. You should pass an Android Activity Context.
	 *  You should remember to call Positioning.finish(); on the onDestroy() of the Context to close the internal Scanner and Locator objects. 
	 * @param context Context Object of client.
	 * @param apiKey API key for the service
	 */
	public Positioning(Context context, String apiKey) {

		// This is the context's class name, not its package name. For a context of class
		// com.example.MainActivity the completion action becomes
		// com.example.MainActivity.positioning.VERIFICATION_COMPLETE, and the same string is
		// matched against the appPackage extra in onReceive.
		APP_PACKAGE_NAME = context.getClass().getName();

		this.apiKey = apiKey;
		this.context = context;

		POSITIONING_COMPLETED_INTENT = APP_PACKAGE_NAME
				+ ".positioning.VERIFICATION_COMPLETE";

		currentContext = context;

		build = new Build();
		// The scanner is static and shared by every Positioning instance, so it is built once with
		// the context and name of the first instance.
		if (scanner == null) {
			scanner = new Scanner(context, APP_PACKAGE_NAME);
		}

		finalAccuracy = -1.0;

		deviceID = scanner.getMacAddress();


		// Handler() binds to the calling thread's Looper, so the constructor must run on a thread
		// that has one, such as the main thread.
		handler = new Handler();


		// Registration failures are swallowed and isActive still becomes true.
		try {
			registerInternalReceiver(new IntentFilter("com.nornedex.positioning.SCANNER"));
			registerInternalReceiver(new IntentFilter("com.nornedex.positioning.HTTP_COMPLETE"));
			registerInternalReceiver(new IntentFilter("com.nornedex.positioning.LOCATION_IS_AVAILABLE"));
			registerInternalReceiver(new IntentFilter("com.nornedex.positioning.SECONDARY_SCAN"));

			registerInternalReceiver(new IntentFilter("com.nornedex.positioning.request.complete"));
			registerInternalReceiver(new IntentFilter("com.nornedex.positioning.request.failed"));

		} catch (Exception e) {}

		isActive = true;

	
		startLocator();

	}
	
	
	private void registerInternalReceiver(IntentFilter filter) {
		// On TIRAMISU and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering these
		// internal actions to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}

	/**
	 * Start the Locator of the Positioning object. You should remember to this on onResume() of apps Activity.
	 */
	
	public void startLocator(){
		// The first call creates the Locator; later calls refresh it. Both paths copy the
		// coordinates and accuracy from it.
		if (locator == null) {
			locator = new Locator(context, APP_PACKAGE_NAME);
			this.latestKnownCoordinates = locator.getLatLongArrayDouble();
			setFinalAccuracy(locator.getAccuracy());
		} else {
			locator.refreshLocation();
			this.latestKnownCoordinates = locator.getLatLongArrayDouble();
			setFinalAccuracy(locator.getAccuracy());
		}
	}

	/** Get's the your context's the scanner's result intent string with package path.
	 * This can be used in your activity receiver for listening callbacks from Positioning. 
	 * @return String Intent string.
	 */
	public String getPositioningIntentString(){
		return POSITIONING_COMPLETED_INTENT;
	}

	/**
	 * Starts a verification with current location.
	 * Returns an ID for referencing the requests on the queue.
	 * @param venueId String Venue ID
	 * @param externalId String External ID
	 * @param isReference boolean Indicating if this scan will be used as reference points
	 * @param resultType output type; not used by this request.
	 * @param listIds Array of Strings for list id's for verification or search.
	 * @return The request ID, or -1 if the request could not be queued
	 * @throws GeneralLibraryException thrown if there is any problem during the execution.
	 */
	public long verifyLocation(String venueId, String externalId,
			boolean isReference, int resultType, String[] listIds) throws GeneralLibraryException {
		assert venueId!=null;
		assert externalId!=null;
		assert listIds!=null;
		// Throws before anything is queued, so a failed check leaves the queue untouched.
		checkEnvironment();
		JSONArray gpsPosition = new JSONArray();
		// If reading the coordinates throws, the request is still queued with whatever values were
		// added before the failure.
		try {
			gpsPosition.put(locator.getLatLongArrayDouble()[0]);
			gpsPosition.put(locator.getLatLongArrayDouble()[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		assert gpsPosition.length()>0;
		long requestId;
		try {
			// Any exception while queuing is turned into a return value of -1 instead of being
			// thrown.
			requestId = QueueManager.addRequest(new VerificationRequest(context, apiKey, scanner, NORMAL_VERIFICATION, venueId, externalId, listIds, false, isReference, gpsPosition,locator.getAccuracy(), false));
		} catch (Exception e) {
			return -1;
		}
		setFinalAccuracy(locator.getAccuracy());
		return requestId;
	}

	/**
	 * 
	 * Checks online status and the wifi status.
	 * @throws GeneralLibraryException
	 * 
	 */
	private void checkEnvironment() throws GeneralLibraryException{
		if (!isOnline()) {
			throw new GeneralLibraryException(ERROR_NO_CONNECTION);
		}
		// With forceWifiOn true, which is the default, disabled Wi-Fi is not rejected here.
		if (!forceWifiOn && wifiDisabled()) {
			throw new GeneralLibraryException(ERROR_WIFI_DISABLED_NOT_FORCED);
		}
	}

	/**
	 * Checks if the device's wifi is enabled.
	 * @return true if Wi-Fi is disabled, false otherwise
     */
	private boolean wifiDisabled(){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Only WIFI_STATE_DISABLED counts; the enabling, disabling and unknown states all return
		// false.
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
			return true;
		} else{
			return false;
		}
	}
	
	/**Starts an assisted verification with the given coordinates.
	 * Returns an ID for referencing the requests on the queue.
	 * @param venueId String Venue ID
	 * @param externalId String External ID
	 * @param isReference boolean Indicating if this scan will be used as reference points
	 * @param resultType output type; not used by this request.
	 * @param latitude double latitude
	 * @param longitude double longitude
	 * @param accuracy double accuracy
	 * @param listIds Array of Strings for list id's for verification or search.
	 * @return The request ID, or -1 if the request could not be queued
	 */
	public long verifyLocation(String venueId, String externalId,
			boolean isReference, int resultType, double latitude,
			double longitude, double accuracy, String[] listIds) {
		assert listIds!=null;
		assert venueId!=null;
		assert externalId!=null;

		// Unlike the overload that uses the current location, this one runs no environment check
		// and never throws.
		JSONArray gpsPosition = new JSONArray();
		try {
			gpsPosition.put(latitude);
			gpsPosition.put(longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		long requestId;
		try {
			requestId = QueueManager.addRequest(new VerificationRequest(context, apiKey, scanner, ASSISTED_VERIFICATION, venueId, externalId, listIds, false, isReference, gpsPosition, accuracy, false));
		} catch (Exception e) {
			return -1;
		}
		return requestId;
	}
	
	/**
	 * Starts a verification at the current location and reports the result to the listener.
	 * Returns an ID for referencing the requests on the queue.
	 * @param listener {@link VerificationRequestListener} listener
	 * @param venueId String - null)
	 * @param externalId String externalId - null)
	 * @param listIds String array holding the IDs of the lists of which data to be obtained from the verification request
	 * @param isReference boolean if marking this location as reference point. 
	 * @throws GeneralLibraryException thrown when problems occurred during the verification request.
	 * @return The request ID
	 */
	public long verifyLocation(VerificationRequestListener listener, String venueId, String externalId, String[] listIds, boolean isReference) throws GeneralLibraryException {
		return verifyLocation(listener, venueId, externalId, listIds, locator.currentLocation, isReference);
	}


	/**
	 * Starts a verification at the given location and reports the result to the listener.
	 * Returns an ID for referencing the requests on the queue.
	 * @param listener {@link VerificationRequestListener} listener
	 * @param venueId String - null)
	 * @param externalId String externalId - null)
	 * @param listIds String array holding the IDs of the lists of which data to be obtained from the verification request
	 * @param gpsLocation {@link android.location.Location} coordinates for the location
	 * @param isReference boolean if marking this location as reference point. 
	 * @throws GeneralLibraryException thrown when problems occurred during the verification request.
	 * @return The request ID
	 */	
	public long verifyLocation(VerificationRequestListener listener, String venueId, String externalId, String[] listIds, Location gpsLocation, boolean isReference) throws GeneralLibraryException {

		checkEnvironment();
		return QueueManager.addRequest(new VerificationRequest(listener, apiKey, venueId, externalId, listIds, isReference, gpsLocation));
	}

	/**
	 * Asks the server for recommendations based on the BSSIDs and signal strengths supplied by the scanner and is bound to get better results if the coordinates are supplied as well. Returns an ID for referencing the requests on the queue.
	 * @param listener {@link RecommendationRequestListener} listener
	 * @param gpsLocation {@link android.location.Location} to be forwarded to the server as well.
	 * @param listIds String array holding the IDs of the lists to get recommendations from.
	 * @throws GeneralLibraryException thrown when there is no connection or Wi-Fi is unavailable.
	 * @return The request ID
	 */
	public Long fetchRecommendations(RecommendationRequestListener listener, Location gpsLocation, String[] listIds) throws GeneralLibraryException{
		assert listIds!=null;
		checkEnvironment();
		return QueueManager.addRequest(new RecommendationRequest(context, listener, apiKey, listIds, gpsLocation));
	}

	/**
	 * Stops the commits that are queued.
	 */
	public void commitDataInterrupt(){
		QueueManager.deleteAll();
	}

	/**
	 * Asks the server for recommendations based on the BSSIDs and signal strengths supplied by the scanner, using the current location. Returns an ID for referencing the requests on the queue.
	 * @param listener {@link RecommendationRequestListener} listener
	 * @param listIds String array holding the IDs of the lists to get recommendations from.
	 * @throws GeneralLibraryException thrown when there is no connection or Wi-Fi is unavailable.
	 * @return The request ID
	 */
	public long fetchRecommendations(RecommendationRequestListener listener, String[] listIds) throws GeneralLibraryException {
		return fetchRecommendations(listener, locator.currentLocation, listIds);
	}



	/**
	 * Commit data for reference point creation without receiving results. Repeats a commit specified number of times.
	 * @param venueId String Venue ID
	 * @param externalId String External ID
	 * @param latitude double Latitude
	 * @param longitude double Longitude
	 * @param accuracy double Accuracy
	 * @param isReference boolean Indicating if this scan will be used as reference points
	 * @param numberOfCommits The number of commits to run
	 * @param listIds Array of Strings for list id's for verification or search.
	 * @throws Exception wrapper exception thrown when problem occured during Verification.
	 */
	public void commitData(String venueId,
			String externalId, double latitude, double longitude, double accuracy, 
			boolean isReference, int numberOfCommits, String[] listIds) throws Exception {

		JSONArray gpsPosition = new JSONArray();

		try {
			gpsPosition.put(latitude);
			gpsPosition.put(longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A count of zero or less queues nothing. The index i is passed to each DataCommitRequest,
		// and no environment check is made in this overload.
		for (int i = 0; i < numberOfCommits; i++) {
			QueueManager.addRequest(new DataCommitRequest(context, apiKey, scanner,
					COMMIT, venueId, externalId,
					listIds, false, isReference, gpsPosition, accuracy, i));
		}

	}

	/**
	 * Commit data for reference point creation and notifies progress via a listener. Repeats a commit specified number of times.
	 * @param listener {@link dataCommitRequestListener} listener
	 * @param venueId String Venue ID
	 * @param externalId String External ID
	 * @param listIds String array holding the IDs of the lists of which data to be obtained from the verification request
	 * @param gpsLocation {@link android.location.Location} coordinates for the location
	 * @param isReference boolean if marking this location as reference point. 
	 * @param numberOfCommits The number of commits to run
	 * @throws GeneralLibraryException thrown when problem occured during commit.
	 */
	public void commitData(final dataCommitRequestListener listener,
			String venueId, String externalId, String[] listIds,
			Location gpsLocation, boolean isReference, int numberOfCommits) throws GeneralLibraryException {
		checkEnvironment();

		// One instance of this listener is shared by all numberOfCommits requests, so the counts
		// cover the whole batch.
		final class multipleVerificationRequestListener implements VerificationRequestListener{

			int successCount;
			int failCount;
			int numberOfVerificationsLeft;
			int totalVerificationCount;

			multipleVerificationRequestListener(int numberOfVerifications){
				totalVerificationCount = numberOfVerifications;
				numberOfVerificationsLeft = numberOfVerifications;
			}

			@Override
			public void didGetVerification(Results verificationResults) {

				successCount++;
				numberOfVerificationsLeft--;
				// Every success except the one that brings the outstanding count to zero reports
				// progress instead.
				if (numberOfVerificationsLeft==0) {
					listener.didCommitData(successCount);
				} else {
					listener.updateProgress(successCount, totalVerificationCount);
				}
			}

			@Override
			public void failedToGetVerification(int errorCode, String error) {
				numberOfVerificationsLeft--;
				failCount++;

				// Each failure is reported at once, together with the successes so far. Only a
				// success that brings the outstanding count to zero calls didCommitData, so a
				// batch whose last request fails never reaches it.
				listener.failedToCommitData(errorCode, error, successCount);

			}


		}

		VerificationRequestListener vfl = new multipleVerificationRequestListener(numberOfCommits);
		for (int i = 0; i < numberOfCommits; i++) {
			VerificationRequest vf = new VerificationRequest(vfl, apiKey,venueId, externalId, listIds, isReference, gpsLocation);
			QueueManager.addRequest(vf);
		}
	}


	/**
	 * Commit data for reference point creation at the current location and notifies progress via a listener. Repeats a commit specified number of times.
	 * @param listener {@link dataCommitRequestListener} listener
	 * @param venueId String Venue ID
	 * @param externalId String External ID
	 * @param listIds String array holding the IDs of the lists of which data to be obtained from the verification request
	 * @param isReference boolean if marking this location as reference point. 
	 * @param numberOfCommits The number of commits to run
	 * @throws GeneralLibraryException thrown when problem happened during commit process.
	 */
	public void commitData(dataCommitRequestListener listener,
			String venueId, String externalId, String[] listIds,
			boolean isReference, int numberOfCommits) throws GeneralLibraryException {
		commitData(listener, venueId, externalId, listIds, locator.currentLocation, isReference, numberOfCommits);
	}

	/**
	 * Get's fetch operation for getting a NornedexLocations List.
	 * @param listId String ID"s
	 * @param listener ListRequestListener
	 * @throws GeneralLibraryException Thrown when problems occur during the service.
	 */
	public void fetchLocationList(String listId, ListRequestListener listener) throws GeneralLibraryException {
		fetchLocationList(listId, listener, null);
	}

	/**
	 * Get's fetch operation for getting a NornedexLocations List.
	 * @param listId String list ID's
	 * @param listener ListRequestListener
	 * @param filterName filter list name
	 * @throws GeneralLibraryException Thrown when problems occur during the service.
	 */
	public void fetchLocationList(final String listId, final ListRequestListener listener, final String filterName) throws GeneralLibraryException {
		if (!isOnline()) {
			throw new GeneralLibraryException(ERROR_NO_CONNECTION);
		}
		final HTTPComm http = new HTTPComm();
		final String apiKey = this.apiKey;
		// The list is fetched on a new thread, so the listener is called on that thread rather
		// than on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// privateLocations is static, so the most recent fetch from any instance
					// replaces the list every instance returns.
					privateLocations = http.getLocationsList(apiKey, locator.currentLocation, listId, filterName);
				} catch (APIKeyException e) {
					// An APIKeyException is reported with error code 3, the same code
					// RecommendationRequest uses.
					listener.failedToGetList(APIKeyException.errorCode, e.getMessage());
					sendLocationFetchingFail(APIKeyException.errorCode, e.getMessage());
					return;
				}
				listener.didGetList(privateLocations);
				sendLocationFetchingComplete();
			}
		}).start();

	}


	/**
	 * Returns the last fetched location list.
	 * @return The locations list.
	 */
	public ArrayList<NornedexLocation> getLocationList(){
		return privateLocations;
	}


	private void sendLocationFetchingComplete(){
		Intent newIntent = new Intent();
		newIntent.putExtra(POSITIONING_INTENT_TYPE, LOCATION_LIST_RESPONSE);
		newIntent.setAction(POSITIONING_COMPLETED_INTENT);
		context.sendBroadcast(newIntent);
	}

	private void sendLocationFetchingFail(int errorCode, String errorMessage){
		Intent newIntent = new Intent();
		newIntent.putExtra(INTENT_ERROR_MESSAGE, errorMessage);
		newIntent.putExtra(INTENT_ERROR_CODE, errorCode);
		newIntent.setAction(ACTION_LOCATION_LIST_FETCHING_FAILED);
		context.sendBroadcast(newIntent);
	}


	/**Closes all the receivers associated to a context's instance. Should be called on the onDestroy() method of Application's context.
	 */
	public void finish(){

		// isActive makes repeated calls harmless: only the first call unregisters and shuts down.
		if (isActive) {
			// One unregister call removes all six filters, because they were all registered with
			// this same receiver.
			context.unregisterReceiver(this);
			// This closes the shared static scanner, which other Positioning instances also use.
			scanner.close();

			if (locator!=null) {
				locator.stopLocator();
			}
			isActive = false;
		}

	}


	private void setFinalAccuracy(Double accuracy) {
		this.finalAccuracy = accuracy;
	}

	/**
	 * Only intents whose appPackage extra equals this instance's APP_PACKAGE_NAME are handled, so
	 * several Positioning objects in one process each relay only the broadcasts tagged for them.
	 */
	public void onReceive(Context context, Intent intent) {

		if (intent.getExtras().getString(APP_PACKAGE_STRING)!=null && intent.getExtras().getString(APP_PACKAGE_STRING).equals(APP_PACKAGE_NAME)) {

			
			if (intent.getAction().equals("com.nornedex.positioning.request.complete") && intent.hasExtra("request")) {
			
				long requestId = intent.getLongExtra("request", -1);
				assert requestId!=-1;
				
				Intent newIntent = new Intent();
				newIntent.putExtra("request", requestId);
				newIntent.putExtra(APP_PACKAGE_STRING, APP_PACKAGE_NAME);
				// hasError is only put when an error extra is present, so receivers should treat a
				// missing extra as false.
				if (intent.hasExtra("error")) {
					newIntent.putExtra(POSITIONING_ERROR_MESSAGE, intent.getStringExtra("error"));
					newIntent.putExtra(POSITIONING_HAS_ERROR, true);
				}
				newIntent.setAction(POSITIONING_COMPLETED_INTENT);

				context.sendBroadcast(newIntent);
		
			}

			if (intent.getAction().equals("com.nornedex.positioning.SCANNER") && intent.hasExtra("request")) {
				// A finished scan for a request starts that request's HTTP call with the scanner's
				// results.
				QueueManager.getRequestWithId(intent.getLongExtra("request", -1)).startHttpRequest(scanner.getResults());
			}
			if (intent.getAction().equals("com.nornedex.positioning.LOCATION_IS_AVAILABLE")) {
				Intent newIntent = new Intent();
				newIntent.putExtra(POSITIONING_INTENT_TYPE, GPS_POSITION_RESPONSE);

				// On error the stored coordinates and accuracy stay unchanged. On success every
				// incoming extra is copied, and a missing latitude, longitude or accuracy is
				// stored as -1.0.
				if (intent.hasExtra("error")) {
					newIntent.putExtra(POSITIONING_ERROR_MESSAGE, intent.getStringExtra("error"));
					newIntent.putExtra(POSITIONING_HAS_ERROR, true);
				} else {
					newIntent.putExtras(intent.getExtras());

					latestKnownCoordinates = new double[]{intent.getDoubleExtra(GPS_LATITUDE, -1.0),intent.getDoubleExtra(GPS_LONGITUDE, -1.0)};
					setFinalAccuracy(intent.getDoubleExtra("accuracy", -1.0));

				}
				newIntent.setAction(POSITIONING_COMPLETED_INTENT);
				// The fix goes to this app alone, as the Locator's own broadcast does.
				newIntent.setPackage(context.getPackageName());
				context.sendBroadcast(newIntent);
			}
		}


	}


	/**Returns the list of recommendations received from an assisted recommendation/recommendation. Should be called from a successful event if there are any.
	 * @param requestId
	 * @return Returns the NornedexLocation list of the request, or null if the request ID is -1.
	 */
	public ArrayList<NornedexLocation> getRecommendations(long requestId) {

		if (requestId != -1) {			
			// The cast assumes the ID belongs to a RecommendationRequest; -1 is the ID the
			// verifyLocation overloads return when queuing fails.
			RecommendationRequest rq = (RecommendationRequest) QueueManager.getRequestWithId(requestId);
			return rq.getRecommendation();
		}
		return null;
	}


	public boolean isActive() {
		return isActive;
	}


	/**Returns an received results of a verification/assisted/recommendation with a request ID. Should be called when prompted from any successful request. Results are saved in RAM.
	 * @param requestId ID of request.
	 * @return Results object.
	 */
	public Results getVerificationResults(Long requestId) {
		// The cast assumes the ID belongs to a VerificationRequest. Results can only be read while
		// the request is still in the queue, and cleanQueue drops finished, failed and timed-out
		// requests each time a new request is added.
		VerificationRequest verr = (VerificationRequest) QueueManager.getRequestWithId(requestId);
		return verr.getResult();		
	}

	/**Returns the last fetched location list.
	 * @return ArrayList<NornedexLocation> of the fetched locations
	 */
	public ArrayList<NornedexLocation> getLocationListResult() {
		return privateLocations;
	}	

	/**Returns the last known GPS coordinates. Could optimally be used for faster activity population.
	 * @return array {lat, long}, or null if none are known.
	 */


	public double[] getCoordinates() {
		// Returns a new array, so callers cannot change the stored coordinates.
		if (latestKnownCoordinates != null) {
			return new double[] {latestKnownCoordinates[0], latestKnownCoordinates[1]};
		}
		return null;
	}

	/**Returns the last accuracy determined from GPS locator.
	 * @return double Accuracy.
	 */
	public double getGPSAccuracy() {
		// NOACCURACY is also -1, so both branches return the same value when no accuracy is known.
		if (finalAccuracy != -1) {
			return finalAccuracy;
		} else {
			return NOACCURACY;
		}

	}

	/** Checks if device has access to cellular or wireless network. 
	 * @return Boolean indicating online status
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/** Should the WiFi be forced on at the start or not. Default is true.
	 * @param setting - boolean for true or false
     */
	public void setForceWifiOn(Boolean setting){
		forceWifiOn = setting;
	}

}
