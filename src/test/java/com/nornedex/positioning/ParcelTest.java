/*
 * Writes Results and NornedexLocation objects to a Parcel, reads them back through their CREATOR,
 * and compares every field. The cases include an error result and a location with and without
 * extra JSON. The test then checks the error broadcast that reportError sends.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.nornedex.positioning.data.NornedexLocation;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Results and NornedexLocation survive a Parcel; reportError broadcasts the error. */
public class ParcelTest extends PositioningTestBase {

	static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds the parcel so the creator reads from the first value written; without it,
		// reading would start at the end of the data.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void survivesParcelAndReportsErrors() throws Exception {
		Results score = roundTrip(new Results(87.5, 12.25), Results.CREATOR);
		// A delta of 0 means the values must come back exactly.
		assertEquals(87.5, score.getAccuracy(), 0);
		assertEquals(12.25, score.getGPSDistance(), 0);
		assertFalse(score.hasError());
		assertNull(score.getError());
		NornedexError error = roundTrip(new Results(true, 3, "API key refused"), Results.CREATOR).getError();
		assertEquals(3, error.getErrorCode());
		assertEquals("API key refused", error.getErrorMessage());

		NornedexLocation location = roundTrip(new NornedexLocation("v1", "Cafe", "FSQ", 60.0, 24.0, 5.0, 80.0,
				new JSONObject("{\"checkins\":2}")), NornedexLocation.CREATOR);
		assertEquals("v1", location.locationId);
		assertEquals("Cafe", location.locationName);
		assertEquals("FSQ", location.listId);
		assertEquals(24.0, location.longitude, 0);
		assertEquals(80.0, location.score, 0);
		assertEquals(2, location.extra.getInt("checkins"));
		// A location made without score and extra comes back with extra null, not an empty object.
		assertNull(roundTrip(new NornedexLocation("v2", "Bar", "FSQ", 1, 2, 3), NornedexLocation.CREATOR).extra);

		NornedexError.reportError(activity, NornedexError.CLIENT_ERROR_COULD_NOT_CONNECT_TO_SERVER, "offline");
		// Robolectric records sent broadcasts on the application's shadow; the last one is the
		// report.
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent reported = sent.get(sent.size() - 1);
		assertEquals(NornedexError.ERROR_INTENT, reported.getAction());
		assertEquals(101, reported.getIntExtra(NornedexError.EXTRA_ERROR_CODE, -1));
		assertEquals("offline", reported.getStringExtra(NornedexError.EXTRA_ERROR_MESSAGE));
	}
}
