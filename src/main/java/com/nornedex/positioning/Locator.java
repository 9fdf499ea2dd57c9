package com.nornedex.positioning;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class which uses the Android locator services
 * and returns the location on request by the lib
 */
class Locator {
	//Debug
	static final boolean DEBUG_MODE			= false;

	// Constants and strings
	public final static String LOCATION_IS_AVAILABLE = "com.nornedex.positioning.LOCATION_IS_AVAILABLE";

	/**
	 * Holds whatever was passed as APP_PACKAGE_NAME and is sent as the APP_PACKAGE_STRING extra in
	 * every broadcast, which Positioning matches against its own.
	 */
	private String appPackageName;

	// Objects and misc vars
	private LocationManager locationManager;
	private LocationListener listenerCoarse;
	
	/**
	 * This is null until a last known location or the first update arrives. The getters below
	 * check for that.
	 */
	public Location currentLocation;
	/**
	 * Only status callbacks change this flag. The array getters use it, but getLatLong and
	 * getAccuracy ignore it.
	 */
	private boolean locationAvailable = true;
	private Context context;
	
	/**
	 * Default contructor
	 * @param context
	 * @param APP_PACKAGE_NAME 
	 */
	public Locator(Context context, String APP_PACKAGE_NAME){
		//Set the context
		this.context = context;
		this.appPackageName = APP_PACKAGE_NAME;		
		try {
			//Register location listener(s)
			registerLocationListeners();
		} catch (Exception e) {
			// A failure here is broadcast as error code 1 rather than thrown. The object is still
			// built, and its manager or listener may be null.
			sendLocationDataIntent("Location Error: Failed to create locator, check if positioning services are available!", 1);
		}
	}
	

	/**
	 * Request position update
	 */
	public void refreshLocation(){
		//Check that there is a location manager and a listener for the same
		if(locationManager != null && listenerCoarse != null){
			
			//Perform a new request on the location listener
			// Define the criteria how to select the location provider, in this case we select for the coarse location
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			
			// A new request for the same listener replaces the earlier one. The interval becomes
			// 60000 ms, compared with 120000 ms at registration, and the minimum distance stays
			// 100 m. With no provider enabled there is none to ask, and the last fix stays.
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider == null) {
				return;
			}
			locationManager.requestLocationUpdates(
					provider,
					60000,
					100,
					listenerCoarse);			
		}
	}
	
	/**
	 * Returns latitude and longitude from 
	 * the location manager as a JSON string. 
	 * @return JSON string, or null if no valid location is known
	 */
	public String getLatLong(){						
		String jsonLatLong = null;
		
		// Any failure, including a null currentLocation, makes this return null.
		try{
			//Get the latitude and longitude
			String latitude = String.valueOf(currentLocation.getLatitude());
			String longitude = String.valueOf(currentLocation.getLongitude());
								
			//Format as a JSON array
			jsonLatLong = "[" + latitude + "," + longitude + "]";
			
			//Check if this is valid JSON
			new JSONArray(jsonLatLong);
			
		} catch(JSONException e){
			jsonLatLong = null;
			
		//An exception resulted
		} catch(Exception e){
			jsonLatLong = null;								
		}
		
		return jsonLatLong;
		
	}
				
	/**
	 * Returns latitude and longitude from 
	 * the location manager as an array. 
	 * @return Array
	 */
	public String[] getLatLongArrayString(){					
		if(locationAvailable && currentLocation != null){
			//Get the latitude and longitude
			String latitude = String.valueOf(currentLocation.getLatitude());
			String longitude = String.valueOf(currentLocation.getLongitude());
							
			//Format as an array
			String[] latLong = {latitude, longitude};			
			
			return latLong;
			
		} else{
			// An empty array means there is no location or the provider is marked unavailable.
			return new String[0];
		}
	}
	
					
	/**
	 * Returns latitude and longitude from 
	 * the location manager as an array. 
	 * @return Array
	 */
	public double[] getLatLongArrayDouble(){					
		if(locationAvailable && currentLocation != null){
			//Get the latitude and longitude
			double latitude = currentLocation.getLatitude();
			double longitude = currentLocation.getLongitude();
							
			//Format as an array
			double[] latLong = {latitude, longitude};
					
			return latLong;
			
		} else{
			// With no location this returns 0.0, 0.0, which callers cannot tell apart from a real
			// fix at that point.
			return new double[]{0.0,0.0};
		}
	}
	
	/**
	 * Returns the accuracy in the current
	 * location result
	 * @return Accuracy
	 */
	public Double getAccuracy(){
		if(currentLocation != null){
			return (double) currentLocation.getAccuracy();
		} else{
			// -1.0 marks "no location". A location without accuracy data reports 0.0 instead.
			return -1.0;
		}
	}
	
			
	/**
	 * Stop the locator on request
	 */
	public void stopLocator(){				
		//Stop responding to location updates
		if(locationManager != null && listenerCoarse != null){
			locationManager.removeUpdates(listenerCoarse);
		}
		
		// The manager is cleared even if the listener was never made, so a later refreshLocation
		// does nothing. The listener itself is kept.
		locationManager = null;		
	}	
	
	/**
	 * Registers the Android location listener
	 * so that the library can also obtain 
	 * the user's position
	 */
	private void registerLocationListeners(){		
		{
			//Create a location manager
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			// A missing network provider is only reported as error code 2, and registration goes
			// on.
			try{
				//Check that the user has the location services enabled
				if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					sendLocationDataIntent("Location Error: Locator network provider not enabled, the library can not function without this!", 2);
				}
			} catch(SecurityException e){
				//The provider state could not be checked, continue anyway
			}
			// Define the criteria how to select the location provider, in this case we select for the coarse location
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			
			//Start from the last known location
			currentLocation=locationManager.getLastKnownLocation(locationManager.getBestProvider(
				criteria, true));
			
			//If the coarse location listener is null create the listener
			if(listenerCoarse == null){
				// The listener is created once and then reused for every update request.
				createLocationListeners();
			}
							
			//Request position updates from the OS
			locationManager.requestLocationUpdates(
					locationManager.getBestProvider(criteria, true),
					120000,
					100,
					listenerCoarse);
		}
	}
	
	/**
	 * Creates the location listener
	 */
	private void createLocationListeners(){				
		
		//Create a location listener for the coarse location updates
		listenerCoarse = new LocationListener(){

			@Override
			public void onLocationChanged(Location location) {													

				//Store the last location
				currentLocation = location;


				//Broadcast the new location
				sendLocationDataIntent(location.getLatitude(), location.getLongitude(), location.getAccuracy());	

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				//Check on the state
				switch(status){
				
				//Out of service
				case LocationProvider.OUT_OF_SERVICE:
					sendLocationDataIntent("Location error! Out of service", 0);
					locationAvailable = false;
					break;
					
				//Temporary down
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					sendLocationDataIntent("Location error! Temporarily unavailable", 0);
					locationAvailable = false;
					break;
					
				case LocationProvider.AVAILABLE:
					locationAvailable = true;
					break;
				}

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

		};										
		
	}
	
	/**
	 * Sends a coordinate information intent
	 * @param latitude
	 * @param longitude
	 * @param accuracy
	 */
	private void sendLocationDataIntent(double latitude, double longitude, double accuracy){
		//Create an intent that holds the data
		Intent i = new Intent();
		i.putExtra("latitude", latitude);
		i.putExtra("longitude", longitude);
		i.putExtra("accuracy", accuracy);
		i.putExtra(Positioning.APP_PACKAGE_STRING, appPackageName);
		i.setAction(LOCATION_IS_AVAILABLE);
		// Limiting the broadcast to this app's package keeps it inside the app. Location and error
		// broadcasts share one action, and receivers tell them apart by the "error" extra.
		i.setPackage(context.getPackageName());
		//Send the intent
		context.sendBroadcast(i);
	}
	
	/**
	 * Sends a error information intent
	 * @param error
	 * @param errorCode
	 */
	private void sendLocationDataIntent(String error, int errorCode){
		//Create an intent that holds the data
			Intent i = new Intent();
			i.putExtra("error", error);
			i.putExtra("errorCode", errorCode);
			i.putExtra(Positioning.APP_PACKAGE_STRING, appPackageName);
			i.setAction(LOCATION_IS_AVAILABLE);
			i.setPackage(context.getPackageName());
			//Send the intent
			context.sendBroadcast(i);
	}
}
