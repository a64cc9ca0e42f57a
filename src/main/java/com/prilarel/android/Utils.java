/*
 * Logs the base64 SHA-1 digest of each signing certificate of the running app's package. Failures
 * are logged, not thrown.
 */
package com.prilarel.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	private static final String TAG = Utils.class.getCanonicalName();

	/**
	 * Logs the base64 SHA-1 hash of each signature of the app's package: the key hash registered
	 * with facebook.
	 */
	public static void logKeyHash(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Signatures can be null in the package info, so nothing is logged then.
			if (info.signatures != null) {
				for (Signature signature : info.signatures) {
					// "SHA" is the JCA name for SHA-1. Each digest is 20 bytes, which base64
					// encodes as 28 characters.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					// NO_WRAP keeps the hash on one log line with no trailing newline.
					Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "package not found: " + e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "no SHA digest: " + e.getLocalizedMessage());
		}
	}
}
