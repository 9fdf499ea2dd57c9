/*
 * Verifies a venue once to store it as a reference and once to score it. This runs both with a
 * listener and without one, reading the results back by request id.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Verifications with and without a listener. */
public class VerificationTest extends PositioningTestBase {
	@Test
	public void verifiesWithListenerAtCurrentAndGivenLocation() throws Exception {
		String venue = "cafe-" + System.nanoTime();
		fix(60.0, 24.0, 10f);
		Answer reference = new Answer();
		positioning.verifyLocation(reference, venue, "Cafe", new String[] {"FSQ"}, true);
		deliver(opened(reference.done), X, Y);
		// Nothing stored yet for the venue: no score, and no distance.
		assertEquals(0.0, reference.results.getAccuracy(), 1e-9);
		// With nothing stored to measure against, the distance is NaN rather than 0.
		assertTrue(Double.isNaN(reference.results.getGPSDistance()));

		// Each level 6 dB off the fingerprint scores 1 - 6/30; 0.001 degrees north is 111.19 m.
		Answer check = new Answer();
		positioning.verifyLocation(check, venue, "Cafe", new String[] {"FSQ"}, at(60.001, 24.0), false);
		// These scans average -46, -56 and -66, against the fingerprint's -52, -62 and -72.
		deliver(opened(check.done), scan(-44, -54, -64), scan(-48, -58, -68));
		assertEquals(80.0, check.results.getAccuracy(), 1e-6);
		assertEquals(111.19, check.results.getGPSDistance(), 0.01);
	}

	@Test
	public void verifiesWithoutListenerByBroadcast() throws Exception {
		String venue = "bar-" + System.nanoTime();
		String[] lists = {"FACT"};
		fix(60.0, 24.0, 10f);
		long reference = positioning.verifyLocation(venue, "Bar", true, Positioning.NORMAL_VERIFICATION_OUTPUT, lists);
		// A request without a listener is answered by a broadcast with its id in the "request"
		// extra, and its results are then read by that id.
		deliver(() -> relayedFor(reference) != null, X, Y);
		assertEquals(0.0, positioning.getVerificationResults(reference).getAccuracy(), 1e-9);

		long assisted = positioning.verifyLocation(venue, "Bar", false, Positioning.NORMAL_VERIFICATION_OUTPUT, 60.0, 24.0, 5.0, lists);
		deliver(() -> relayedFor(assisted) != null, X, Y);
		// A success carries no error extra at all, not one set to false.
		assertFalse(relayedFor(assisted).hasExtra(Positioning.POSITIONING_HAS_ERROR));
		Results results = positioning.getVerificationResults(assisted);
		assertEquals(100.0, results.getAccuracy(), 1e-6);
		// The venue was stored at the fix (60, 24), the same coordinates given here, so the
		// distance is 0.
		assertEquals(0.0, results.getGPSDistance(), 1e-6);
	}
}
