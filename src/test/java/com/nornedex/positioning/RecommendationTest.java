/*
 * Recommends a venue stored by a reference verification, first at the current fix and then at a
 * given location.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;

import com.nornedex.positioning.data.NornedexLocation;

import org.junit.Test;

/** Recommendations with a listener. */
public class RecommendationTest extends PositioningTestBase {

	@Test
	public void recommendsCommittedVenueAtCurrentAndGivenLocation() throws Exception {
		String venue = "shop-" + System.nanoTime();
		String[] lists = {"list-" + venue};
		fix(60.0, 24.0, 10f);
		Answer reference = new Answer();
		positioning.verifyLocation(reference, venue, "Shop", lists, true);
		deliver(opened(reference.done), X, Y);

		Answer here = new Answer();
		long id = positioning.fetchRecommendations(here, lists);
		// These scans average -46, -56 and -66, each 6 dB from the fingerprint's -52, -62 and -72.
		// Each BSSID adds 1 - 6/30 = 0.8, so the score is 100 × 2.4 / 3 = 80.
		deliver(opened(here.done), scan(-44, -54, -64), scan(-48, -58, -68));
		assertEquals(1, here.locations.size());
		NornedexLocation found = here.locations.get(0);
		assertEquals(venue, found.locationId);
		assertEquals(lists[0], found.listId);
		assertEquals(80.0, found.score, 1e-6);
		assertEquals(60.0, found.latitude, 1e-9);
		assertEquals(here.locations, positioning.getRecommendations(id));

		Answer elsewhere = new Answer();
		positioning.fetchRecommendations(elsewhere, at(60.001, 24.0), lists);
		deliver(opened(elsewhere.done), X, Y);
		// A different location still scores 100, because only the scans count and they are X and Y
		// again.
		assertEquals(100.0, elsewhere.locations.get(0).score, 1e-6);
	}
}
