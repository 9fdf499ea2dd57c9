/*
 * Checks the Wi-Fi scanning behind requests: Wi-Fi is switched on for a request and off after it.
 * A request whose scans are all empty ends in an error, and a request whose scans never change
 * times out so the queue can move on.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Wi-Fi that was off is switched on for a scan, and off again after. */
public class ScannerTest extends PositioningTestBase {

	@Test
	public void switchesWifiOnForEachScanAndOffAfter() throws Exception {
		String venue = "kiosk-" + System.nanoTime();
		String[] lists = {"FSQ"};
		wifi.setWifiEnabled(false);
		Answer first = new Answer();
		positioning.verifyLocation(first, venue, "Kiosk", lists, at(60.0, 24.0), true);
		// Wi-Fi is already on when the call returns, before any scan is delivered.
		assertTrue(wifi.isWifiEnabled());
		deliver(opened(first.done), X, Y);
		assertFalse(wifi.isWifiEnabled());

		Answer second = new Answer();
		positioning.verifyLocation(second, venue, "Kiosk", lists, at(60.0, 24.0), false);
		deliver(opened(second.done), X, Y);
		// The scans are X and Y, the same as the reference's, so the score is 100.
		assertEquals(100.0, second.results.getAccuracy(), 1e-6);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void scansThatStayEmptyEndInCode100() throws Exception {
		Answer first = new Answer();
		positioning.verifyLocation(first, "empty", "Empty", new String[] {"FSQ"}, at(60.0, 24.0), false);
		deliver(opened(first.done), X, Y);
		Answer blind = new Answer();
		positioning.verifyLocation(blind, "empty", "Empty", new String[] {"FSQ"}, at(60.0, 24.0), false);
		// Every round delivers an empty scan, so the request ends with this error code and no
		// result.
		deliver(opened(blind.done), scan());
		assertEquals(NornedexError.CLIENT_ERROR_INSUFFICIENT_WIFI, blind.errorCode);
	}

	@Test
	public void queueMovesOnWhenScansNeverChange() throws Exception {
		Answer stuck = new Answer();
		positioning.verifyLocation(stuck, "still", "Still", new String[] {"FSQ"}, at(60.0, 24.0), false);
		Answer next = new Answer();
		positioning.verifyLocation(next, "still", "Still", new String[] {"FSQ"}, at(60.0, 24.0), false);
		long end = System.currentTimeMillis() + 33000;
		// Only X is delivered for 33 s, which must outlast how long the first request waits for a
		// scan that changes.
		deliver(() -> System.currentTimeMillis() > end, X);
		// The first request has timed out; the second gets the scans that change.
		deliver(opened(next.done), Y, X);
		assertEquals(0.0, next.results.getAccuracy(), 1e-9);
		// The request that timed out never called its listener.
		assertEquals(1, stuck.done.getCount());
	}
}
