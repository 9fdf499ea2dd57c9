/*
 * Stores two venues in a list of their own through reference verifications. It then fetches that
 * list whole, with a filter that matches one name and with one that matches none, and counts the
 * list broadcasts.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Venue lists, with and without a name filter, and their broadcasts. */
public class ListTest extends PositioningTestBase {

	@Test
	public void fetchesListWithAndWithoutFilter() throws Exception {
		String[] lists = {"list-" + System.nanoTime()};
		positioning.verifyLocation(new Answer(), "blue", "Blue Door", lists, at(60.0, 24.0), true);
		Answer last = new Answer();
		positioning.verifyLocation(last, "red", "Red Door", lists, at(60.5, 24.5), true);
		// The queue runs requests in order, so once the second verification answers, both venues
		// are stored.
		deliver(opened(last.done), X, Y);

		Answer all = new Answer();
		positioning.fetchLocationList(lists[0], all);
		assertTrue(all.done.await(30, TimeUnit.SECONDS));
		assertEquals(2, all.locations.size());

		Answer blue = new Answer();
		// The filter ignores case: "BLUE" finds "Blue Door" and not "Red Door".
		positioning.fetchLocationList(lists[0], blue, "BLUE");
		assertTrue(blue.done.await(30, TimeUnit.SECONDS));
		assertEquals(1, blue.locations.size());
		assertEquals("Blue Door", blue.locations.get(0).locationName);
		assertEquals(60.0, blue.locations.get(0).latitude, 1e-9);
		// Both getters return the list from the latest fetch.
		assertEquals(blue.locations, positioning.getLocationList());
		assertEquals(blue.locations, positioning.getLocationListResult());

		Answer none = new Answer();
		positioning.fetchLocationList(lists[0], none, "zzz");
		assertTrue(none.done.await(30, TimeUnit.SECONDS));
		assertTrue(none.locations.isEmpty());

		// Each fetched list is also broadcast to the app, once.
		deliver(() -> listResponses() == 3, X);
		// Ten more looper tasks give any late duplicate broadcast time to arrive before the count
		// is checked again.
		runTasks(10);
		assertEquals(3, listResponses());
	}

	private long listResponses() {
		return relayed.stream().filter(intent -> intent.getIntExtra(Positioning.POSITIONING_INTENT_TYPE, -1)
				== Positioning.LOCATION_LIST_RESPONSE).count();
	}
}
