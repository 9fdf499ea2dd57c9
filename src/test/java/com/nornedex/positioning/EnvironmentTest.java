/*
 * Checks that the request calls throw GeneralLibraryException right away when there is no active
 * network, and when Wi-Fi is off and may not be forced on.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornedex.positioning.exceptions.GeneralLibraryException;

import org.junit.Test;

/** Requests are refused without a connection, and with Wi-Fi off when it may not be forced on. */
public class EnvironmentTest extends PositioningTestBase {

	@Test
	public void refusesWithoutConnectionOrUnforcedWifi() throws Exception {
		String[] lists = {"FSQ"};
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Kept so that the connection can be restored for the Wi-Fi part of the test.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		assertTrue(positioning.isOnline());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(positioning.isOnline());
		try {
			positioning.verifyLocation(new Answer(), "v", "V", lists, at(60.0, 24.0), false);
			// Reached only if the call did not throw.
			fail();
		} catch (GeneralLibraryException e) {
			assertEquals(Positioning.ERROR_NO_CONNECTION, e.getMessage());
		}
		try {
			positioning.fetchLocationList("FSQ", new Answer());
			fail();
		} catch (GeneralLibraryException e) {
			assertEquals(Positioning.ERROR_NO_CONNECTION, e.getMessage());
		}

		shadowOf(connectivity).setActiveNetworkInfo(network);
		wifi.setWifiEnabled(false);
		// A new Positioning switches Wi-Fi on for a request when it is off, as ScannerTest shows.
		// Forcing is turned off here so that the commit is refused.
		positioning.setForceWifiOn(false);
		try {
			positioning.commitData(new CommitTest.Commits(), "v", "V", lists, at(60.0, 24.0), true, 1);
			fail();
		} catch (GeneralLibraryException e) {
			assertEquals(Positioning.ERROR_WIFI_DISABLED_NOT_FORCED, e.getMessage());
		}
	}
}
