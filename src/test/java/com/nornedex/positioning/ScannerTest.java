package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: Wi-Fi that was off is switched on for a scan, and off again after. */
public class ScannerTest extends PositioningTestBase {

	@Test
	public void switchesWifiOnForEachScanAndOffAfter() throws Exception {
		String venue = "kiosk-" + System.nanoTime();
		String[] lists = {"FSQ"};
		wifi.setWifiEnabled(false);
		Verification first = new Verification();
		positioning.verifyLocation(first, venue, "Kiosk", lists, at(60.0, 24.0), true);
		assertTrue(wifi.isWifiEnabled());
		deliver(opened(first.done), X, Y);
		assertFalse(wifi.isWifiEnabled());

		Verification second = new Verification();
		positioning.verifyLocation(second, venue, "Kiosk", lists, at(60.0, 24.0), false);
		deliver(opened(second.done), X, Y);
		assertEquals(100.0, second.results.getAccuracy(), 1e-6);
		assertFalse(wifi.isWifiEnabled());
	}
}
