package com.prilarel.coclua;

import android.os.Build;
import android.util.Log;

import java.util.TimeZone;

public class OsCommon {

	private static final String TAG = OsCommon.class.getCanonicalName();
	
	public static String getVersionName() {
		Log.d(TAG, "getVersionName.......");
		return Coclua.versionName;
	}
	
	public static String getPackageName() {
		Log.d(TAG, "getPackageName.......");
		return Coclua.packageId;
	}
	
	/**
	 * time must be a decimal long. Other text throws NumberFormatException before anything is
	 * scheduled. Lua's onComplete is called, and released, once the notice is scheduled.
	 */
	public static void showNotice(final String time, final String info, final int id, final int onComplete){
		Log.d(TAG, "set notice in OsCommon:");
		PollingUtils.startPollingService(id, Long.parseLong(time), info );
		LuaSdkPrilarel.invokeLuaCallback(onComplete, "", true);
	}
	
	/**
	 * @return the id of the default timezone, e.g. "Asia/Shanghai"
	 */
	public static String getTimezoneName() {
		// Logs the display name but returns the zone ID.
		Log.d(TAG, "getTimezoneName......." + TimeZone.getDefault().getDisplayName());
		return TimeZone.getDefault().getID();
	}
	
	public static String getDeviceModel() {
		Log.d(TAG, "getDeviceModel.......");
		String result = "";
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the brand when the model already starts with it (case-sensitive). Maker
		// "Acme" with model "Acme X1" gives "Acme X1"; with model "X1" it gives "Acme|X1".
		if (model.startsWith(manufacturer)) {
			result = model;
		} else {
			result = manufacturer + "|" + model;
		}
		Log.d(TAG, "getDeviceModel......." + result);
		return result;
	}
	
}
