/*
 * Callback pair for a list request, reporting a result code with a message, or the received
 * locations.
 */
package com.nornedex.positioning.listeners;

import com.nornedex.positioning.data.NornedexLocation;

import java.util.ArrayList;

public interface ListRequestListener {
	 public void failedToGetList(int resultCode, String errorMessage);
	 public void didGetList (ArrayList<NornedexLocation> locationList);
}
