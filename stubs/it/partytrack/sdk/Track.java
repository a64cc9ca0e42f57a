/*
 * Stand-in for the Party Track ad-tracking SDK: each call logs its arguments under the tag Track,
 * so a run sees which event id or payment went out.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
	private static final String TAG = "Track";

	public static void start(Context context, int appId, String appKey) {
		Log.i(TAG, "start(" + appId + ")");
	}

	public static void event(int eventId) {
		Log.i(TAG, "event(" + eventId + ")");
	}

	public static void payment(String itemName, float price, String currency, int quantity) {
		Log.i(TAG, "payment(" + itemName + ", " + price + ", " + currency + ", " + quantity + ")");
	}
}
