/*
 * Drives LuaSdkPrilarel's account flows under Robolectric against the server that AppTestBase
 * starts: guest login, a refused overlapping login, login through the account page, backing out of
 * a switch, token refresh and restoring a saved session. Each test starts Coclua, calls init with
 * a location and a Lua handle, then calls the SDK with another handle and reads that handle's
 * answer with luaGot. Sessions are checked in memory, in the activity's preferences and through
 * Java serialization.
 */
package com.prilarel.coclua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zentaren.common.FVSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestBase {
	/**
	 * Plays the browser for the account page by reading a URL's body as UTF-8 with plain Java
	 * networking.
	 */
	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Waits until Lua's function `handle` has received the login answer, then parses it.
	 */
	private JSONObject guestLogin(int handle) throws Exception {
		LuaSdkPrilarel.guestLogin(handle);
		return new JSONObject(luaGot(handle));
	}

	@Test
	public void guestLoginOpensAndSavesTheServersSession() throws Exception {
		start();
		LuaSdkPrilarel.init("local", 1); // fv_config.xml's entry
		JSONObject got = guestLogin(2);
		assertTrue(got.getBoolean("success"));
		assertTrue(got.getBoolean("is_guest"));
		assertEquals("true", LuaSdkPrilarel.isLoggedIn());
		assertEquals("true", LuaSdkPrilarel.isGuest());
		assertEquals("prilarel", LuaSdkPrilarel.accountType());
		JSONObject session = new JSONObject(LuaSdkPrilarel.getSession());
		assertEquals(got.getString("user_id"), session.getString("user_id"));
		assertEquals(got.getString("access_token"), session.getString("access_token"));
		// The saved session is the JSON stored under the active-session key in the activity's
		// private preferences.
		String saved = activity.getPreferences(Context.MODE_PRIVATE).getString(FVSession.getActiveSessionKey(), "");
		assertEquals(got.getString("user_id"), new JSONObject(saved).getString("user_id"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A serialization round trip shows that FVSession is Serializable and keeps its user id.
		new ObjectOutputStream(bytes).writeObject(FVSession.getActiveSession());
		FVSession copy = (FVSession) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(got.getString("user_id"), copy.getUserId());
	}

	@Test
	public void aSecondLoginWhileOneIsPendingIsRefused() throws Exception {
		start();
		LuaSdkPrilarel.init("en_local", 1);
		LuaSdkPrilarel.guestLogin(2);
		// Handle 3 is refused while the guest login on handle 2 is pending, and handle 2 still
		// completes.
		LuaSdkPrilarel.login(3);
		assertEquals("can't calling login multiple times.", new JSONObject(luaGot(3)).getString("message"));
		assertTrue(new JSONObject(luaGot(2)).getBoolean("success"));
	}

	@Test
	public void loginWithoutSessionShowsTheAccountPageWhoseSignInBecomesTheSession() throws Exception {
		start();
		LuaSdkPrilarel.init("cn_local", 1);
		LuaSdkPrilarel.login(2);
		// With no open session, login starts WebviewActivity for result, and the page's URL
		// carries the language, location, client id, platform, timezone and device model.
		Intent page = startedForResult(com.prilarel.android.WebviewActivity.class);
		Uri url = Uri.parse(page.getStringExtra("url"));
		assertEquals("/auth/authorization_token", url.getPath());
		// The "cn_local" location leads to the language zh_cn.
		assertEquals("zh_cn", url.getQueryParameter("lang"));
		assertEquals("cn_local", url.getQueryParameter("location"));
		assertEquals("YOUR_PRILAREL_APP_ID", url.getQueryParameter("client_id"));
		assertEquals("android", url.getQueryParameter("platform"));
		assertEquals(OsCommon.getTimezoneName(), url.getQueryParameter("timezone"));
		assertEquals(OsCommon.getDeviceModel(), url.getQueryParameter("device_model"));
		// Without a name, the page serves the sign-in form.
		String form = fetch(url.toString());
		assertTrue(form.contains("<form") && form.contains("Facebook"));

		// The page as a browser would run it: the form's sign-in answers a script handing the session.
		Matcher script = Pattern.compile("var result = (\\{.*\\});").matcher(fetch(url + "&name=alice"));
		assertTrue(script.find());
		// Hands the script's session JSON to the page's JavaScript interface, as the page would in
		// a browser.
		accountPageAnswers(script.group(1));
		JSONObject got = new JSONObject(luaGot(2));
		assertEquals("alice", got.getString("nick_name"));
		// A sign-in through the page is not a guest session.
		assertEquals("false", LuaSdkPrilarel.isGuest());
		assertEquals(got.getString("user_id"), FVSession.getActiveSession().getUserId());
	}

	@Test
	public void backingOutOfSwitchAccountKeepsTheOldSession() throws Exception {
		start();
		LuaSdkPrilarel.init("en_local", 1);
		String userId = guestLogin(2).getString("user_id");
		LuaSdkPrilarel.switchAccount(3);
		// null makes the page back out, which answers {"success": false}.
		accountPageAnswers(null);
		JSONObject got = new JSONObject(luaGot(3));
		assertFalse(got.getBoolean("success"));
		assertEquals(userId, FVSession.getActiveSession().getUserId());
		assertEquals("true", LuaSdkPrilarel.isLoggedIn());
	}

	@Test
	public void loginWithAnOpenSessionRefreshesItsTokenOrKeepsItWhenRefused() throws Exception {
		start();
		LuaSdkPrilarel.init("en_local", 1);
		JSONObject guest = guestLogin(2);
		// Login with an open session refreshes the token without the page: the user id stays the
		// same and the token changes.
		LuaSdkPrilarel.login(3);
		JSONObject refreshed = new JSONObject(luaGot(3));
		assertEquals(guest.getString("user_id"), refreshed.getString("user_id"));
		assertNotEquals(guest.getString("access_token"), refreshed.getString("access_token"));
		assertEquals(refreshed.getString("access_token"), FVSession.getActiveSession().getAccessToken());

		// The server refuses this token, so the refresh fails while the session stays open and
		// keeps the token.
		FVSession.getActiveSession().setAccessToken("stolen");
		LuaSdkPrilarel.login(4);
		assertFalse(new JSONObject(luaGot(4)).getBoolean("success"));
		assertEquals("stolen", FVSession.getActiveSession().getAccessToken());
		assertEquals("true", LuaSdkPrilarel.isLoggedIn());
	}

	@Test
	public void aLaterStartFindsTheSavedSessionAndWelcomesBack() throws Exception {
		start();
		LuaSdkPrilarel.init("en_local", 1);
		String nick = guestLogin(2).getString("nick_name");
		// Destroying the activity and resetting the singletons imitates a process restart; no
		// session is loaded until start() runs.
		controller.pause().stop().destroy();
		newProcess();
		assertEquals("false", LuaSdkPrilarel.isLoggedIn());
		start();
		assertEquals("true", LuaSdkPrilarel.isLoggedIn());
		assertEquals("Welcome back, " + nick + "!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSavedSessionThatExpiresWithinTenMinutesIsNotOpenedAtTheNextStart() throws Exception {
		// The expiry is in epoch seconds, 300 s from now, which falls within the ten-minute
		// window, so the session is not opened and no welcome toast shows.
		FVSession soon = new FVSession("10001", "token", System.currentTimeMillis() / 1000 + 300,
				"ann", "", false, com.zentaren.common.FVSessionState.OPENED, "prilarel", "{}");
		// Stores the session in the preferences before start(), as an earlier run would have saved
		// it.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(Coclua.class.getName(), Context.MODE_PRIVATE)
				.edit().putString(FVSession.getActiveSessionKey(), soon.toJsonObject().toString()).commit();
		start();
		assertEquals("false", LuaSdkPrilarel.isLoggedIn());
		assertEquals(null, ShadowToast.getLatestToast());
	}
}
