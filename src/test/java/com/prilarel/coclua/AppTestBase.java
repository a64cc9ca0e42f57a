/*
 * A base class for Robolectric app tests. newProcess runs before each test, and again when a test
 * calls it, to reset SDK singletons through reflection; start() then builds Coclua and brings it
 * up. The helpers run the main looper, poll until a condition holds, read what Lua received from
 * the CCLuaJavaBridge log, and play the WebviewActivity account page with its result fed back into
 * Coclua.
 */
package com.prilarel.coclua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.prilarel.accounts.AccountsServer;
import com.prilarel.android.WebviewActivity;
import com.prilarel.sdk.FBController;
import com.prilarel.sdk.FVGpSignatureVerifier;
import com.prilarel.sdk.FVPlatform;
import com.zentaren.common.FVSession;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Starts each test as a new process would: fresh SDK singletons, the accounts stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<Coclua> controller;
	protected Coclua activity;

	@Before
	public void newProcess() throws Exception {
		AccountsServer.start();
		setStatic(FVPlatform.class, "_instance", null);
		setStatic(FBController.class, "_instance", null);
		// This must follow clearing FBController's _instance, so that getInstance makes a fresh
		// controller for FVPlatform to hold.
		setStatic(FVPlatform.class, "fbController", FBController.getInstance());
		setStatic(SdkController.class, "_instance", null);
		setStatic(FVGpSignatureVerifier.class, "_instance", null);
		FVSession.setActiveSession(new FVSession());
		Session.setActiveSession(null);
		Request.clearGraph();
	}

	/**
	 * Writes a private static field by reflection. A wrong name throws NoSuchFieldException and
	 * fails the test.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected Coclua start() {
		// setup() takes Coclua through create, start, postCreate and resume, then makes it
		// visible.
		controller = Robolectric.buildActivity(Coclua.class).setup();
		activity = controller.get();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until until() holds, at most 10 seconds. */
	protected static void waitFor(Callable<Boolean> until) throws Exception {
		// Checks the condition after each idle within a 10000 ms deadline, sleeping 10 ms between
		// tries so background work such as HTTP can progress.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (until.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** What Lua's function `handle` received, read from the bridge stand-in's log. */
	protected static String luaGot(int handle) throws Exception {
		// For the message "callLuaFunctionWithString(2, {"a":1})", the substring drops the prefix
		// and the final ")" and gives {"a":1}. The ", " in the prefix keeps handle 2 from matching
		// 20, and the last matching message wins.
		final String prefix = "callLuaFunctionWithString(" + handle + ", ";
		// An array, so the lambda can set the value.
		final String[] got = new String[1];
		waitFor(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CCLuaJavaBridge")) {
				if (item.msg.startsWith(prefix)) {
					got[0] = item.msg.substring(prefix.length(), item.msg.length() - 1);
				}
			}
			return got[0] != null;
		});
		return got[0];
	}

	protected static int logCount(String tag, String msg) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(msg)) {
				count++;
			}
		}
		return count;
	}

	/** The activity that Coclua started for result last, checked to be of the given class. */
	protected Intent startedForResult(Class<?> type) {
		// Peeks without consuming, so accountPageAnswers can still take the intent.
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertTrue("nothing started", started != null);
		assertTrue(started.intent.getComponent().getClassName(), started.intent.getComponent().getClassName().equals(type.getName()));
		return started.intent;
	}

	/** Opens the account page Coclua started, lets the page hand back json, and returns its result to Coclua. */
	protected void accountPageAnswers(String json) {
		Intent page = startedForResult(WebviewActivity.class);
		// Consumes the intent so that a later startedForResult sees the next one.
		shadowOf(activity).getNextStartedActivityForResult();
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
		if (json == null) {
			web.onBackPressed();
		} else {
			ShadowWebView webView = shadowOf((android.webkit.WebView) web.findViewById(com.prilarel.android.R.id.fv_webview));
			((WebviewActivity.JsInterface) webView.getJavascriptInterface(WebviewActivity.JS_INTERFACE)).onResult(json);
		}
		idle();
		assertTrue(web.isFinishing());
		// Delivers the page's result code and intent to Coclua as onActivityResult.
		shadowOf(activity).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}
}
