/*
 * Stand-in for the Facebook Android SDK 3.x AppEventsLogger: activation is only logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
		Log.i("AppEventsLogger", "activateApp(" + applicationId + ")");
	}
}
