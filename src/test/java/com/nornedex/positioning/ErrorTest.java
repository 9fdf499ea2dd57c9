package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Errors from the server reach the caller. */
public class ErrorTest extends PositioningTestBase {
	final String[] lists = {"FSQ"};

	@Test
	public void refusedKeyAndOtherServerErrorsReachTheListener() throws Exception {
		Answer denied = new Answer();
		new Positioning(activity, "wrong-key").verifyLocation(denied, "v", "V", lists, at(60.0, 24.0), false);
		deliver(opened(denied.done), X, Y);
		assertEquals(3, denied.errorCode);
		assertNull(denied.results);

		// The stand-in refuses a checkin without a venue id with its code 0.
		Answer incomplete = new Answer();
		positioning.verifyLocation(incomplete, "", "V", lists, at(60.0, 24.0), false);
		deliver(opened(incomplete.done), X, Y);
		assertEquals(0, incomplete.errorCode);
	}

	@Test
	public void refusedKeyReachesEveryOtherListenerAndTheBroadcast() throws Exception {
		Positioning refused = new Positioning(activity, "wrong-key");
		fix(60.0, 24.0, 10f);
		Answer recommendations = new Answer();
		refused.fetchRecommendations(recommendations, lists);
		deliver(opened(recommendations.done), X, Y);
		assertEquals(3, recommendations.errorCode);

		// A failed commit ends at the failure callback, and the queue goes on to the next.
		CommitTest.Commits commits = new CommitTest.Commits();
		refused.commitData(commits, "v", "V", lists, true, 2);
		deliver(() -> commits.calls.size() >= 2, X, Y);
		assertEquals(List.of("failed 3 after 0", "failed 3 after 0"), commits.calls);

		long id = refused.verifyLocation("v", "V", false, Positioning.NORMAL_VERIFICATION_OUTPUT, 60.0, 24.0, 5.0, lists);
		deliver(() -> relayedFor(id) != null, X, Y);
		assertTrue(relayedFor(id).getBooleanExtra(Positioning.POSITIONING_HAS_ERROR, false));
		assertNull(refused.getVerificationResults(id));
		deliver(() -> QueueManager.getRequestWithId(id).getRequestState() == Request.REQUEST_STATE_FAILED, X);

		// A commit without a listener that fails is reported on the library's error intent.
		refused.commitData("v", "V", 60.0, 24.0, 5.0, true, 1, lists);
		deliver(() -> relayed.stream().anyMatch(intent -> NornedexError.ERROR_INTENT.equals(intent.getAction())
				&& intent.getIntExtra(NornedexError.EXTRA_ERROR_CODE, -1) == 3), X, Y);

		Answer venues = new Answer();
		refused.fetchLocationList("FSQ", venues);
		assertTrue(venues.done.await(30, TimeUnit.SECONDS));
		assertEquals(3, venues.errorCode);
	}
}
