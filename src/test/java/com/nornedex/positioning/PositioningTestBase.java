package com.nornedex.positioning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.nornedex.positioning.data.NornedexLocation;
import com.nornedex.positioning.listeners.ListRequestListener;
import com.nornedex.positioning.listeners.RecommendationRequestListener;
import com.nornedex.positioning.listeners.VerificationRequestListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests share: the positioning server's stand-in from stubs/, started once for the test
 * JVM; an app's Activity with a Positioning and a receiver on its positioning intent; and a device
 * that delivers Wi-Fi scans and GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PositioningTestBase {
	static final String KEY = "test-key";

	/** Two scans that differ; a venue committed with them has their mean as fingerprint. */
	static final List<ScanResult> X = scan(-50, -60, -70);
	static final List<ScanResult> Y = scan(-54, -64, -74);

	/** An app's listener: waits for one answer to a request and keeps it. */
	static class Answer implements VerificationRequestListener, RecommendationRequestListener, ListRequestListener {
		final CountDownLatch done = new CountDownLatch(1);
		Results results;
		ArrayList<NornedexLocation> locations;
		int errorCode = -1;

		@Override
		public void failedToGetVerification(int resultCode, String resultMessage) {
			failed(resultCode);
		}

		@Override
		public void failedToGetRecommendation(int resultCode, String resultMessage) {
			failed(resultCode);
		}

		@Override
		public void failedToGetList(int resultCode, String errorMessage) {
			failed(resultCode);
		}

		private void failed(int resultCode) {
			errorCode = resultCode;
			done.countDown();
		}

		@Override
		public void didGetVerification(Results res) {
			results = res;
			done.countDown();
		}

		@Override
		public void didGetRecommendation(ArrayList<NornedexLocation> locationList) {
			locations = locationList;
			done.countDown();
		}

		@Override
		public void didGetList(ArrayList<NornedexLocation> locationList) {
			locations = locationList;
			done.countDown();
		}
	}

	Activity activity;
	Positioning positioning;
	WifiManager wifi;
	/** The broadcasts the app got on its positioning intent and on the library's error intent. */
	final List<Intent> relayed = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startStandIn() throws Exception {
		if (System.getProperty("positioning.standin") != null) {
			return;
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/PositioningServer.java", KEY).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue("the stand-in did not start", line != null && line.contains("listening"));
		System.setProperty("positioning.standin", line);
	}

	@Before
	public void createPositioning() {
		// The scanner and the queue are static: each test starts as a new process would.
		Positioning.scanner = null;
		QueueManager.deleteAll();
		QueueManager.currentRequestId = -1;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		wifi = activity.getSystemService(WifiManager.class);
		positioning = new Positioning(activity, KEY);
		IntentFilter filter = new IntentFilter(positioning.getPositioningIntentString());
		filter.addAction(NornedexError.ERROR_INTENT);
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				relayed.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** A scan that sees each BSSID "bssid<i>" at the given level. */
	static List<ScanResult> scan(int... levels) {
		List<ScanResult> scan = new ArrayList<>();
		for (int i = 0; i < levels.length; i++) {
			ScanResult result = new ScanResult();
			result.BSSID = "bssid" + i;
			result.SSID = "net" + i;
			result.level = levels[i];
			scan.add(result);
		}
		return scan;
	}

	/** Runs up to n tasks of the main looper. */
	static void runTasks(int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/**
	 * Plays the device until the job is done: each round the Wi-Fi chip reports the next of the
	 * scans, and the main looper runs.
	 */
	void deliver(BooleanSupplier done, List<ScanResult>... scans) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		for (int round = 0; !done.getAsBoolean(); round++) {
			assertTrue("the device waited in vain", System.currentTimeMillis() < end);
			shadowOf(wifi).setScanResults(scans[round % scans.length]);
			activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			runTasks(10);
			Thread.sleep(20);
		}
	}

	static BooleanSupplier opened(CountDownLatch latch) {
		return () -> latch.getCount() == 0;
	}

	/** The broadcast the app got for a request made without a listener, or null. */
	Intent relayedFor(long requestId) {
		for (Intent intent : relayed) {
			if (intent.getLongExtra("request", -1) == requestId) {
				return intent;
			}
		}
		return null;
	}

	static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** A GPS fix, as the location service reports it. */
	void fix(double latitude, double longitude, float accuracy) {
		Location location = at(latitude, longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		runTasks(10);
	}
}
