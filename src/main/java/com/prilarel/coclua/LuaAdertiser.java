/*
 * Forwards an ad-tracking event from Lua to the handler returned by Coclua.getAdvertiserHandler,
 * on the UI thread, and drops it when Coclua.context is null.
 */
package com.prilarel.coclua;

import android.util.Log;

public class LuaAdertiser {
	
	private static final String TAG = LuaAdertiser.class.getCanonicalName();
	
	public static void trackEvent(final String eventName, final String jsonParam) {
		Log.d(TAG, "trackEvent("+eventName+", "+jsonParam+")");
		if (Coclua.context != null) {
			Coclua.context.runOnUiThread(new Runnable() {
				public void run() {
			        // The handler is looked up only when the runnable runs, so a null handler at
			        // that moment silently discards the event.
			        AdvertiserHandler adHandler = Coclua.getAdvertiserHandler();
			        if (adHandler != null) {
			        	adHandler.advertiserTrackEvent(eventName, jsonParam);
			        }
			    }
			});
		}
	}

	
}
