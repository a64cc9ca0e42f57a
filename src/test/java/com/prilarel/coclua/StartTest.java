/*
 * Checks what the app does at start and for a few device queries and key presses, mostly by
 * counting the log lines the SDK classes write under their tags.
 */
package com.prilarel.coclua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
	@Test
	public void startRunsTheSdksAndReadsTheFacebookAppId() {
		start();
		// Each SDK starts once, and the Facebook app id that SdkController logs is the one then
		// passed to AppEventsLogger.
		assertEquals(1, logCount("Track", "start(0)"));
		assertEquals(1, logCount("Chartboost", "startWithAppId(YOUR_CHARTBOOST_APP_ID)"));
		assertEquals(1, logCount(SdkController.class.getCanonicalName(), "facebook app id: YOUR_FACEBOOK_APP_ID"));
		assertEquals(1, logCount("AppEventsLogger", "activateApp(YOUR_FACEBOOK_APP_ID)"));
		assertEquals("false", LuaSdkPrilarel.isLoggedIn());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void backAndMenuReachLuaOnTheGlThreadOtherKeysDoNot() {
		start();
		View gameView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_VOLUME_UP }) {
			gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		// Key presses reach Lua only once posted work runs: nothing is logged before idle, then
		// one call each for back and menu, and none for volume up.
		assertEquals(0, ShadowLog.getLogsForTag("CCLuaJavaBridge").size());
		idle();
		assertEquals(2, ShadowLog.getLogsForTag("CCLuaJavaBridge").size());
		assertEquals(1, logCount("CCLuaJavaBridge", "callLuaGlobalFunctionWithString(onKeyDown, back)"));
		assertEquals(1, logCount("CCLuaJavaBridge", "callLuaGlobalFunctionWithString(onKeyDown, menu)"));
	}

	@Test
	public void trackEventSendsEachKnownEventsPartyTrackId() {
		start();
		for (String name : new String[] { "movieFinished", "secondAHero", "campaignPass2", "level10", "level20", "level30" }) {
			LuaAdertiser.trackEvent(name, "{}");
		}
		idle();
		// Six names give five events; the minus one leaves out the start(0) line, so one name
		// sends nothing.
		assertEquals(5, ShadowLog.getLogsForTag("Track").size() - 1);
		for (int id : new int[] { 26604, 26606, 26605, 26607, 26615 }) {
			assertEquals(1, logCount("Track", "event(" + id + ")"));
		}
	}

	@Test
	public void osCommonAnswersFromTheManifestAndDevice() {
		start();
		assertEquals("1.0", OsCommon.getVersionName());
		assertEquals("com.prilarel.goalua", OsCommon.getPackageName());
		assertEquals(TimeZone.getDefault().getID(), OsCommon.getTimezoneName());
		// A model that already carries the manufacturer's name is returned as it is; otherwise the
		// two are joined with "|".
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Acme X1");
		assertEquals("Acme X1", OsCommon.getDeviceModel());
		ShadowBuild.setModel("X1");
		assertEquals("Acme|X1", OsCommon.getDeviceModel());
	}

	@Test
	public void backOnTheActivityGoesToChartboostFirst() {
		start();
		activity.onBackPressed();
		// Chartboost answers false here, and the activity still does not finish on back.
		assertEquals(1, logCount("Chartboost", "onBackPressed"));
		assertFalse(activity.isFinishing());
	}
}
