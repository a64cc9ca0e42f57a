/*
 * Singleton that ties the game's third-party SDKs (FVPlatform, Party Track, Chartboost and the
 * Facebook app event logger) to the activity lifecycle and implements AdvertiserHandler. onCreate
 * must run first: it stores the activity, starts Party Track and Chartboost, and reads the
 * Facebook app id from manifest meta-data. The later lifecycle methods reuse that activity and id.
 * Lua event names and successful purchase results reach Party Track through advertiserTrackEvent
 * and advertiserTrackPayment.
 */
package com.prilarel.coclua;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.facebook.AppEventsLogger;
import com.prilarel.sdk.FVPlatform;

import it.partytrack.sdk.Track;

public class SdkController implements AdvertiserHandler {
	
	private static final String TAG = SdkController.class.getCanonicalName();
	
	// party track app info
	final static int PARTYTRACK_APPID = 0;
	final static String PARTYTRACK_APPSECRET = "YOUR_PARTYTRACK_APP_SECRET";
	/**
	 * Party Track event ids; advertiserTrackEvent maps each of its five accepted event names to
	 * one of these.
	 */
	final static int partytrack_event_character = 26604;
	final static int partytrack_event_2ndzhang = 26605;
	final static int partytrack_event_2ndzi = 26606;
	final static int partytrack_event_level10 = 26607;
	final static int partytrack_event_level20 = 26615;
	
	// chartboost app info
	final static String CHARTBOOST_APPID = "YOUR_CHARTBOOST_APP_ID";
	final static String CHARTBOOST_APPSECRET = "YOUR_CHARTBOOST_APP_SECRET";
	
	private static SdkController _instance = null;
	private Coclua m_activity = null;
	/**
	 * The FVPlatform singleton, fetched once at construction; each lifecycle method forwards to
	 * it.
	 */
	private FVPlatform m_zentaren = null;
	
	/**
	 * Stays empty if the package lookup fails, and is then passed to AppEventsLogger.activateApp
	 * as is.
	 */
	private String fb_app_id = "";

	protected SdkController() {
		m_zentaren = FVPlatform.getInstance();
	}
	
	/**
	 * Lazily creates the single instance. The inner check under the class lock stops two first
	 * callers from each building one.
	 */
	public static SdkController getInstance() {
        if (_instance == null) {
            synchronized (SdkController.class) {
                if (_instance == null) {
                    _instance = new SdkController();
                }
            }
        }
        return _instance;
    }
	
	public void onCreate(Coclua mainActivity, Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		m_activity = mainActivity;
		m_zentaren.onCreate(mainActivity, savedInstanceState);	
		
		// start party track SDK
		Log.i(TAG, "start party track....");
		Track.start(mainActivity, PARTYTRACK_APPID, PARTYTRACK_APPSECRET);
		
		// start chart boost SDK
		Log.i(TAG, "start chartboost...");
		Chartboost.startWithAppId(mainActivity, CHARTBOOST_APPID, CHARTBOOST_APPSECRET);
		Chartboost.onCreate(mainActivity);
		
		// retrieve facebook app id
		try {
			ApplicationInfo app = mainActivity.getPackageManager()
					.getApplicationInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
			// Read from the application's manifest meta-data; onResume later uses this value to
			// activate the Facebook logger.
			fb_app_id = app.metaData.getString("com.facebook.sdk.ApplicationId");
			Log.i(TAG, "facebook app id: " + fb_app_id);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void onStart() {
		Log.d(TAG, "onStart");
		Chartboost.onStart(m_activity);
	}
	
	public void onResume() {
		Log.d(TAG, "onResume");
		m_zentaren.onResume();
		
		// Skips Facebook activation when onCreate has not yet stored an activity.
		if (m_activity != null)
			AppEventsLogger.activateApp(m_activity, fb_app_id);
		
		Chartboost.onResume(m_activity);
	}
	
	public void onPause() {
		Log.d(TAG, "onPause");
		m_zentaren.onPause();
		
		Chartboost.onPause(m_activity);
	}
	
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		m_zentaren.onDestroy();
		
		Chartboost.onDestroy(m_activity);
	}
	
	public void onBackPressed() {
		if (Chartboost.onBackPressed()) {
			// If a Chartboost view exists, close it and return
	        return;
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		m_zentaren.onSaveInstanceState(outState);
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "onActivityResult");
		// Returns FVPlatform's answer, so the caller can tell whether FVPlatform handled this
		// result.
		return m_zentaren.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void advertiserTrackEvent(String eventName, String jsonParam) {
		Log.d(TAG, "advertiserTrackEvent");
		// Names are matched exactly and case-sensitively; TextUtils.equals also accepts null. A
		// name matching none of the five branches sends nothing, and jsonParam is never forwarded.
		if(TextUtils.equals(eventName, "movieFinished")){
			Log.i(TAG, "send party track event=" + partytrack_event_character);
			// Send App-Event on Party Track servers
			Track.event(partytrack_event_character);
		}
		else if(TextUtils.equals(eventName,"secondAHero")){
			Log.i(TAG, "send party track event=" + partytrack_event_2ndzi);
			Track.event(partytrack_event_2ndzi);
		}
		else if(TextUtils.equals(eventName,"campaignPass2")){
			Log.i(TAG, "send party track event=" + partytrack_event_2ndzhang);
			Track.event(partytrack_event_2ndzhang);
		}
		else if(TextUtils.equals(eventName,"level10")){
			Log.i(TAG, "send party track event=" + partytrack_event_level10);
			Track.event(partytrack_event_level10);
		}
		else if(TextUtils.equals(eventName,"level20")){
			Log.i(TAG, "send party track event=" + partytrack_event_level20);
			Track.event(partytrack_event_level20);
		}
	}
	
	@Override
	public void advertiserTrackPayment(String itemName, double price, String currency) {
		Log.i(TAG, "calling party track payment: itemName=" + itemName + ", price=" + price + ", currency=" + currency);
		// The price is narrowed to float, so 0.99 becomes 0.99f, and the quantity is always
		// reported as 1.
		Track.payment(itemName, (float)price, currency, 1);
	}
	
}
