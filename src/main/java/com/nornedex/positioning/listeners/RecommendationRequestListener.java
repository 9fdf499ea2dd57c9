/*
 * Callback pair for a recommendation request, reporting a result code with a message, or the
 * recommended locations.
 */
package com.nornedex.positioning.listeners;

import com.nornedex.positioning.data.NornedexLocation;

import java.util.ArrayList;

public interface RecommendationRequestListener {
	 public void failedToGetRecommendation(int resultCode, String resultMessage);
	 public void didGetRecommendation (ArrayList<NornedexLocation> locationList);
}
