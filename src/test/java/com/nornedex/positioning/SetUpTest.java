/*
 * Checks the positioning intent action for Robolectric's plain Activity, and that finish() makes
 * the Positioning inactive.
 */
package com.nornedex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Set up and tear down. */
public class SetUpTest extends PositioningTestBase {

	@Test
	public void createsAndFinishes() {
		assertEquals("android.app.Activity.positioning.VERIFICATION_COMPLETE", positioning.getPositioningIntentString());
		assertTrue(positioning.isActive());
		positioning.finish();
		assertFalse(positioning.isActive());
	}
}
