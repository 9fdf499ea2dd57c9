/*
 * Commits reference scans through Positioning and checks the listener's callbacks, and what later
 * verifications and venue lists show. Each test makes a fresh venue id, because the server runs
 * for the whole test JVM and keeps what earlier tests stored. The tests rely on the request queue
 * running one request at a time, in order.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornedex.positioning.listeners.dataCommitRequestListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Committing reference scans, and stopping the commits that are queued. */
public class CommitTest extends PositioningTestBase {

	/** Keeps what a commit batch reported, in order. */
	static class Commits implements dataCommitRequestListener {
		/**
		 * A copy-on-write list lets the test thread read the calls while callbacks add to them,
		 * whatever thread the library calls back on.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public void updateProgress(int nTotalBlocksProcessed, int nTotalBlocks) {
			calls.add("progress " + nTotalBlocksProcessed + "/" + nTotalBlocks);
		}

		@Override
		public void didCommitData(int nTotalBlocksProcessed) {
			calls.add("committed " + nTotalBlocksProcessed);
		}

		@Override
		public void failedToCommitData(int resultCode, String resultMessage, int nTotalBlocksProcessed) {
			calls.add("failed " + resultCode + " after " + nTotalBlocksProcessed);
		}
	}

	@Test
	public void commitsWithProgressAtCurrentAndGivenLocation() throws Exception {
		String venue = "gallery-" + System.nanoTime();
		String[] lists = {"FSQ"};
		Commits there = new Commits();
		// One block committed at a given location gives no progress call, only the final commit
		// call.
		positioning.commitData(there, venue, "Gallery", lists, at(60.001, 24.0), true, 1);
		deliver(() -> there.calls.size() == 1, X, Y);
		assertEquals(List.of("committed 1"), there.calls);

		fix(60.0, 24.0, 10f);
		Commits here = new Commits();
		// With no location given, the commit uses the fix just made. Four blocks give a progress
		// call after each of the first three and the commit call after the fourth.
		positioning.commitData(here, venue, "Gallery", lists, true, 4);
		deliver(() -> here.calls.size() == 4, X, Y);
		assertEquals(List.of("progress 1/4", "progress 2/4", "progress 3/4", "committed 4"), here.calls);
	}

	@Test
	public void commitsWithoutListenerThenListsTheVenue() throws Exception {
		String venue = "museum-" + System.nanoTime();
		String[] lists = {"list-" + venue};
		positioning.commitData(venue, "Museum", 60.0, 24.0, 8.0, true, 2, lists);
		// The queue runs in order: this verification runs after both commits.
		Answer after = new Answer();
		positioning.verifyLocation(after, venue, "Museum", lists, at(60.0, 24.0), false);
		deliver(opened(after.done), X, Y);
		// The commits and this verification both see the alternating scans X and Y, so the
		// readings equal the venue's fingerprint and score 100. The verification is made at the
		// committed coordinates, so the distance is 0.
		assertEquals(100.0, after.results.getAccuracy(), 1e-6);
		assertEquals(0.0, after.results.getGPSDistance(), 1e-6);

		Answer venues = new Answer();
		positioning.fetchLocationList(lists[0], venues);
		// A list fetch needs no scan, so the test waits on the latch instead of driving the
		// device.
		assertTrue(venues.done.await(30, TimeUnit.SECONDS));
		assertEquals(venue, venues.locations.get(0).locationId);
		// Each of the two committed blocks counted as one reference checkin.
		assertEquals(2, venues.locations.get(0).extra.getInt("checkins"));
	}

	@Test
	public void interruptDropsQueuedCommits() throws Exception {
		String venue = "hall-" + System.nanoTime();
		String[] lists = {"FSQ"};
		// A verification holds the queue while the commits wait behind it.
		positioning.verifyLocation(new Answer(), venue, "Hall", lists, at(60.0, 24.0), false);
		positioning.commitData(venue, "Hall", 60.0, 24.0, 8.0, true, 3, lists);
		positioning.commitDataInterrupt();
		Answer after = new Answer();
		positioning.verifyLocation(after, venue, "Hall", lists, at(60.0, 24.0), false);
		deliver(opened(after.done), X, Y);
		// No commit reached the server: the venue is unknown there.
		assertEquals(0.0, after.results.getAccuracy(), 1e-9);
		assertTrue(Double.isNaN(after.results.getGPSDistance()));
	}
}
