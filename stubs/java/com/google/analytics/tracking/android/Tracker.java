/*
 * Stand-in for Google Analytics v2's Tracker (not served here): no analytics service; each event
 * writes one line to the Android log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", "sendEvent " + category + " / " + action + " / " + label + " / " + value);
	}
}
