package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;

import com.nornedex.positioning.data.NornedexLocation;
import com.nornedex.positioning.listeners.RecommendationRequestListener;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** Job 5: recommendations with a listener. */
public class RecommendationTest extends PositioningTestBase {

	/** Waits for one recommendation and keeps what it got. */
	static class Recommendations implements RecommendationRequestListener {
		final CountDownLatch done = new CountDownLatch(1);
		ArrayList<NornedexLocation> locations;
		int errorCode = -1;

		@Override
		public void failedToGetRecommendation(int resultCode, String resultMessage) {
			errorCode = resultCode;
			done.countDown();
		}

		@Override
		public void didGetRecommendation(ArrayList<NornedexLocation> locationList) {
			locations = locationList;
			done.countDown();
		}
	}

	@Test
	public void recommendsCommittedVenueAtCurrentAndGivenLocation() throws Exception {
		String venue = "shop-" + System.nanoTime();
		String[] lists = {"list-" + venue};
		fix(60.0, 24.0, 10f);
		Verification reference = new Verification();
		positioning.verifyLocation(reference, venue, "Shop", lists, true);
		deliver(opened(reference.done), X, Y);

		Recommendations here = new Recommendations();
		long id = positioning.fetchRecommendations(here, lists);
		deliver(opened(here.done), scan(-44, -54, -64), scan(-48, -58, -68));
		assertEquals(1, here.locations.size());
		NornedexLocation found = here.locations.get(0);
		assertEquals(venue, found.locationId);
		assertEquals(lists[0], found.listId);
		assertEquals(80.0, found.score, 1e-6);
		assertEquals(60.0, found.latitude, 1e-9);
		assertEquals(here.locations, positioning.getRecommendations(id));

		Recommendations elsewhere = new Recommendations();
		positioning.fetchRecommendations(elsewhere, at(60.001, 24.0), lists);
		deliver(opened(elsewhere.done), X, Y);
		assertEquals(100.0, elsewhere.locations.get(0).score, 1e-6);
	}
}
