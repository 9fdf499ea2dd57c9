package com.nornedex.positioning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;

/** Every fix or error from the Locator is relayed on the positioning intent. */
public class LocationTest extends PositioningTestBase {

	@Test
	public void relaysErrorsAndKeepsEachFix() {
		// Robolectric's network provider is off: the Locator reports it when it starts.
		runTasks(10);
		assertTrue(relayed.get(0).getBooleanExtra(Positioning.POSITIONING_HAS_ERROR, false));
		assertArrayEquals(new double[] {0.0, 0.0}, positioning.getCoordinates(), 1e-9);
		positioning.startLocator();
		fix(60.17, 24.94, 12f);
		assertArrayEquals(new double[] {60.17, 24.94}, positioning.getCoordinates(), 1e-9);
		assertEquals(12.0, positioning.getGPSAccuracy(), 1e-9);
		Intent last = relayed.get(relayed.size() - 1);
		assertEquals(Positioning.GPS_POSITION_RESPONSE, last.getIntExtra(Positioning.POSITIONING_INTENT_TYPE, -1));
		assertEquals(24.94, last.getDoubleExtra(Positioning.GPS_LONGITUDE, 0), 1e-9);
		// The fix is relayed to this app alone.
		assertEquals(activity.getPackageName(), last.getPackage());

		// With no provider left to ask, a refresh keeps the last fix.
		LocationManager locations = activity.getSystemService(LocationManager.class);
		for (String provider : locations.getProviders(true)) {
			shadowOf(locations).setProviderEnabled(provider, false);
		}
		positioning.startLocator();
		assertArrayEquals(new double[] {60.17, 24.94}, positioning.getCoordinates(), 1e-9);
	}

	@Test
	public void ignoresBroadcastsForAnotherOwner() {
		runTasks(10);
		int before = relayed.size();
		activity.sendBroadcast(new Intent(Locator.LOCATION_IS_AVAILABLE)
				.putExtra(Positioning.APP_PACKAGE_STRING, "com.example.OtherActivity")
				.putExtra(Positioning.GPS_LATITUDE, 1.0).putExtra(Positioning.GPS_LONGITUDE, 2.0));
		runTasks(10);
		assertEquals(before, relayed.size());
		assertArrayEquals(new double[] {0.0, 0.0}, positioning.getCoordinates(), 1e-9);
	}
}
