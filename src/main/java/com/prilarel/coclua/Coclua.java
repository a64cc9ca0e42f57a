/*
 * The game's activity builds the Lua GL view and publishes itself, its package id and its version
 * name through static fields. It forwards each lifecycle callback, saved state, activity result
 * and back press to the SdkController singleton, after the framework's own call.
 */
package com.prilarel.coclua;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's main activity. It shows the Lua game view and relays its lifecycle to SdkController.
 */
public class Coclua extends Cocos2dxActivity {
	private static final String TAG = Coclua.class.getCanonicalName();

	/** The running activity; null until the first onCreate. */
	public static Coclua context = null;
	/**
	 * Stays "" until onCreate reads it, and keeps its last value if the lookup fails.
	 */
	public static String versionName = "";
	public static String packageId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before SdkController.onCreate runs, so code reached from it can use Coclua.context,
		// as PollingUtils does.
		context = this;
		packageId = getPackageName();
		try {
			versionName = getPackageManager().getPackageInfo(packageId, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "package not found: " + packageId);
		}
		SdkController.getInstance().onCreate(this, savedInstanceState);
	}

	public static AdvertiserHandler getAdvertiserHandler() {
		return SdkController.getInstance();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		return new LuaGLSurfaceView(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SdkController.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SdkController.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SdkController.getInstance().onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SdkController.getInstance().onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SdkController.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SdkController.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the framework's default back handling does not run here; what
		// back does is up to SdkController.
		SdkController.getInstance().onBackPressed();
	}
}
