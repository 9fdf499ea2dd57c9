package com.nornedex.positioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects NUMBER_OF_SCANS distinct, non-empty wifi scans for one request at a time and hands them
 * to that request's startHttpRequest.
 */
public class Scanner extends BroadcastReceiver{
	// Broadcast intent names
	public static final String SCANNING_INTENT = "com.nornedex.positioning.SCANNER";
	public static final String VERIFY_INTENT = "com.nornedex.positioning.VERIFY";
	public static final String SECONDARY_SCANNING_INTENT = "com.nornedex.positioning.SECONDARY_SCAN";
	
	// Class reference string
	private static final String TAG = "Scanner.java";
	// Number of scans returned
	private static final int NUMBER_OF_SCANS = 2;
	
	private WifiManager wifiManager;
	private WifiReceiver wifiReceiver;
	private String macAddress;
	private ArrayList<WifiConfiguration> wifiConfiguration;
	
	private Context context;
	private WifiManager.WifiLock wifiLock;
	private boolean wifiWasDisabled;
	private List<ScanResult> newScan;
	private ArrayList<ArrayList<String[]>> scanResults = new ArrayList<ArrayList<String[]>>();
	private boolean startScanning;
	private boolean isScanFinished;
	private int scanCounter = 0;
	private boolean secondaryScan = false;
	private String appPackageName;
	private Request currentRequest;
	
	/**
	 * Checks for debug mode
	 */
	static final boolean DEBUG_MODE = true;

	/**
	 * Intialization
	 * @param context
	 * @param packageName
	 */
	public Scanner(Context context, String packageName) {
			this.context = context;
			this.wifiReceiver = new WifiReceiver();
			context.registerReceiver(wifiReceiver,
					new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// State changes let the receiver take the scan lock and disable auto-connect once wifi
			// switched on by start() is up.
			context.registerReceiver(wifiReceiver,
					new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			this.appPackageName = packageName;
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY,"Scanner");
			// Gets wifi information and extracts mac address
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
	}

	/**
	 * Creates a scanner without a package name.
	 * 
	 * @param context
	 */
	public Scanner(Context context) {
		this(context, null);
	}
	
	/**
	 * Starts a call to the Wifi module for scanning.
	 */
	public void start(boolean secondaryScan, Request request) {
		
		// If wifi disabled, enable
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
			// Remembered so close() switches wifi back off and the receiver reacts to the enable
			// broadcast.
			wifiManager.setWifiEnabled(true);
			wifiWasDisabled=true;
		}
		this.secondaryScan = secondaryScan;
		this.currentRequest = request;
		// With a null request only the wifi enabling above happens; no scan is started.
		if(request != null){
			// Clears scan data
			wifiReceiver.setCountEmptyScans(0);
			scanResults = new ArrayList<ArrayList<String[]>>();
			scanCounter = 0;
			// Prepares scanner for new scan.
			startScanning = true;
			isScanFinished = false;
			// Starts scan.
			context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			wifiManager.startScan();	
		}
	}

	/**
	 * Releases the wifi lock and disables wifi again if it was disabled before scanning.
	 */
	public void close() {
		if (wifiManager != null) {
			setWifiLocked(false);
			if (wifiWasDisabled) {
				wifiManager.setWifiEnabled(false);
				// The next start() switches it on again if it is still off.
				wifiWasDisabled = false;
			}
		}
	}
	/**
	 * Locks/unlocks the wifi hardware to improve scan performance.
	 * @param locked
	 */
	private void setWifiLocked(boolean locked) {
		if(locked) {
			if(!wifiLock.isHeld()) wifiLock.acquire();
		} else {
			if(wifiLock.isHeld()) wifiLock.release();
		}
	}
	/**
	 * Stops the auto connect feature on current wifi instance.
	 */

	public void stopWifiAutoConnect(){

		wifiConfiguration = (ArrayList<WifiConfiguration>) wifiManager
				.getConfiguredNetworks();
		
		for (int i = 0; i < wifiConfiguration.size(); i++) {
			wifiManager.disableNetwork(wifiConfiguration.get(i).networkId);

		}
	}
	
	/**
	 * Runs when scan is finished and hands the results to the current request.
	 */
	private void scanIsFinished(){
		if (currentRequest != null) {
			// Closing before handing over releases the lock and restores wifi before the HTTP work
			// starts.
			close();
			currentRequest.startHttpRequest(scanResults);
			isScanFinished = true;
			startScanning = false;
			currentRequest = null;
			// Unregisters for both filters; start() registers again only for scan results.
			context.unregisterReceiver(wifiReceiver);			
		}
	}
	
	/**
	 * Getters and setters
	 */
	public boolean isFinished(){
		return isScanFinished;
	}
	
	public ArrayList<ArrayList<String[]>> getResults(){
		return scanResults;
	}

	public String getMacAddress() {
		return macAddress;
	}
	
	public void onReceive(Context context, Intent intent) {
	}

	/**
	 * ReceiverIntent for wifiManager
	 */
	class WifiReceiver extends BroadcastReceiver {
		// Class reference string
		private static final String TAG = "Scanner.java/WifiReceiver";
		private int countEmptyScans = 0;
		private List<ScanResult> previousScan;

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == WifiManager.WIFI_STATE_CHANGED_ACTION) {
				if (wifiWasDisabled) {
					// -1 when the extra is missing, which matches no case.
					int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
					switch(extraWifiState) {
					case WifiManager.WIFI_STATE_ENABLED:
						setWifiLocked(true);
						stopWifiAutoConnect();
						break;
					}
				}
			} else if (scanCounter < NUMBER_OF_SCANS) {
				// Stores scan data.
				if (wifiManager != null)
					
					newScan = wifiManager.getScanResults();
				
				// Starts new scan.
				if (wifiManager != null)
					wifiManager.startScan();
				
				// Comparing an older scan with a newer scan for similarities.
				if (currentRequest != null && wifiManager != null && getCountEmptyScans() < 3) {						
					
					// previousScan is never reset by start(), so only the first broadcast this
					// receiver ever handles lands here; that scan is stored even if empty.
					if (previousScan == null) {
						previousScan = wifiManager.getScanResults();
						storeScanResult(newScan);
						scanCounter++;
						if (scanCounter == NUMBER_OF_SCANS) {
							
							scanIsFinished();
						}
						
					} else {
						
						// The new scan is only stored if it differs from the previous scan
						// and is not empty.
						if (compareScanResult(previousScan, newScan) && newScan.size() > 0) {
							previousScan = newScan;
							storeScanResult(newScan);
							scanCounter++;
							if (scanCounter == NUMBER_OF_SCANS) {
								scanIsFinished();
							}
							
						} else {
							
							// Unchanged or empty scans are not counted but still become the
							// baseline for the next comparison.
							previousScan = newScan;
							
						}

						// Empty scans count only while nothing has been stored; after three, the
						// next broadcast finishes the request with fewer than NUMBER_OF_SCANS
						// scans, possibly none.
						if(newScan != null)
							if(scanCounter == 0){
								if (newScan.size() < 1) {
									setCountEmptyScans(getCountEmptyScans() + 1);
								}
							}
					}
				} else {
					scanIsFinished();
				}
			} else {
				// Broadcasts after the count is reached do nothing once currentRequest is cleared.
				scanIsFinished();
			}
		}
		
		/**
		 * Compares an older wifiScan with a newer one. 
		 * @param scan1 - The older array
		 * @param scan2 - The newer array
		 * @return true if the scans differ, false if they match or either is null
		 */
		public boolean compareScanResult(List<ScanResult> scan1, List<ScanResult> scan2){
			// Counts BSSIDs found in both scans with equal level. Two 3-entry scans sharing all
			// BSSIDs and levels reach 3 and match; one unmatched BSSID leaves 2 and they differ.
			int counter = 0;
			
			if (scan1 != null && scan2 != null) {
				if (scan1.size() != scan2.size()) {
					return true;
				} else {
					for (int i = 0; i < scan1.size(); i++) {
						for (int j = 0; j < scan2.size(); j++) {
							if (scan1.get(i).BSSID.equals(scan2.get(j).BSSID)) {
								if (scan1.get(i).level != scan2.get(j).level) {
									return true;
								} else {
									counter++;
								}
							}
						}
					}
					if (counter == scan1.size()) {
						return false;
					} else {
						return true;
					}
				}
			} else {
				// A null scan counts as unchanged, which also keeps the caller's size check from
				// running on null.
				return false;
			}
		}
		
		/**
		 * Stores the scan in a local ArrayList
		 * @param scan
		 */
		public void storeScanResult(List<ScanResult> scan){
			ArrayList<String[]> newData = new ArrayList<String[]>();
			for (int i = 0; i < scan.size(); i++) {
				String[] data = new String[3];
				// Each row is BSSID, level as decimal text, SSID; a null SSID becomes the text
				// "null".
				data[0] = (scan.get(i).BSSID);
				data[1] = String.valueOf(scan.get(i).level);
				data[2] = String.valueOf(scan.get(i).SSID);
				newData.add(data);
			}
			scanResults.add(newData);
		}
		
		public int getCountEmptyScans() {
			return countEmptyScans;
		}

		/**
		 * Sets the count outright, despite the parameter name.
		 */
		public void setCountEmptyScans(int addCount) {
			this.countEmptyScans = addCount;
		}
	}
}
