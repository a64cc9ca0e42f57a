/*
 * Drives the Facebook calls that LuaSdkPrilarel offers Lua and checks what each hands back, with
 * Request answering from an in-memory graph and the test playing the user at the login screen, the
 * permission prompts and the web dialogs. Each test calls start and init first, most through
 * startWithGraph, and then connect to open a session. The helpers follow the app's order: the call
 * that opens a screen or prompt comes first, and only then does loginScreenAnswers or
 * promptAnswers answer it. luaGot reads back the answer given for a handle, so each call uses its
 * own handle.
 */
package com.prilarel.coclua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.prilarel.sdk.FBController;
import com.prilarel.sdk.FVPlatform;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends AppTestBase {
	/**
	 * What the account page answers when its Facebook button is chosen; in these tests the app
	 * then starts the Facebook login screen, so loginScreenAnswers follows unless a session is
	 * already open.
	 */
	private static final String FACEBOOK_BUTTON = "{\"success\": false, \"native\": true, \"sdk\": \"facebook\"}";

	/**
	 * The graph gives profile id fb1, one friend fb2 and one invitable friend inv1, the values the
	 * tests assert; init takes handle 1, so tests number their own handles from 2.
	 */
	private void startWithGraph() throws Exception {
		start();
		LuaSdkPrilarel.init("en_local", 1);
		Request.putGraphObject("me", "{\"id\": \"fb1\", \"name\": \"Ann\"}");
		Request.putGraphObject("me/friends", "{\"data\": [{\"id\": \"fb2\", \"name\": \"Bo\"}]}");
		Request.putGraphObject("me/invitable_friends", "{\"data\": [{\"id\": \"inv1\", \"name\": \"Cy\"}]}");
	}

	/** The user answers the facebook login screen Coclua started. */
	private void loginScreenAnswers(boolean ok, String... declined) {
		Intent screen = startedForResult(LoginActivity.class);
		// Consumes the started login intent, so a later peekNextStartedActivityForResult sees only
		// a login screen started after this answer.
		shadowOf(activity).getNextStartedActivityForResult();
		Intent answer = new Intent().putStringArrayListExtra(LoginActivity.EXTRA_DECLINED_PERMISSIONS,
				new ArrayList<String>(Arrays.asList(declined)));
		shadowOf(activity).receiveResult(screen, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
	}

	/**
	 * Opens a session by answering the login screen with success while declining the given
	 * permissions; the app's answer is compared as exact text, spacing included.
	 */
	private void connect(int handle, String... declined) throws Exception {
		LuaSdkPrilarel.connectFacebook(handle);
		loginScreenAnswers(true, declined);
		assertEquals("{\"success\":true}", luaGot(handle));
	}

	/** The user answers the permission prompt with the given button. */
	private static void promptAnswers(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		idle();
	}

	private static String webDialogText(String action) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(action, shadowOf(dialog).getTitle());
		return ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void connectFacebookLogsInAndFetchesMeAndFriends() throws Exception {
		startWithGraph();
		connect(2);
		assertEquals("true", LuaSdkPrilarel.isFacebookLoggedIn());
		FBController fb = FBController.getInstance();
		assertEquals("fb1", fb.getCurrentFBUser().getId());
		assertEquals(1, fb.getFriends().length());
		assertEquals("inv1", fb.getInvitableFriends().getJSONObject(0).getString("id"));
		// With a session already open, a second connect answers at once and starts no login
		// screen; this answer has a space after the colon, unlike the one given after logging in.
		LuaSdkPrilarel.connectFacebook(3);
		assertEquals("{\"success\": true}", luaGot(3));
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void aCancelledFacebookLoginAnswersFalse() throws Exception {
		startWithGraph();
		LuaSdkPrilarel.connectFacebook(2);
		loginScreenAnswers(false);
		assertEquals("{\"success\":false}", luaGot(2));
		assertEquals("false", LuaSdkPrilarel.isFacebookLoggedIn());
		// After the cancelled connect, switchAccount goes through the account page and the login
		// screen again, and a second cancel answers with an error message.
		LuaSdkPrilarel.switchAccount(3);
		accountPageAnswers(FACEBOOK_BUTTON);
		loginScreenAnswers(false);
		assertEquals("facebook aurhorization failed", new JSONObject(luaGot(3)).getString("message"));
	}

	@Test
	public void theAccountPagesFacebookButtonBindsTheFacebookLogin() throws Exception {
		startWithGraph();
		LuaSdkPrilarel.login(2);
		accountPageAnswers(FACEBOOK_BUTTON);
		loginScreenAnswers(true);
		JSONObject got = new JSONObject(luaGot(2));
		assertTrue(got.getBoolean("success"));
		assertEquals("fb1", got.getJSONObject("bindings").getString("facebook"));
		assertEquals("facebook", LuaSdkPrilarel.accountType());
		assertEquals("false", LuaSdkPrilarel.isGuest());

		final String[] bound = new String[1];
		FVPlatform.getInstance().bindFacebookAccount(json -> bound[0] = json);
		assertEquals(got.getString("user_id"), new JSONObject(bound[0]).getString("user_id"));
	}

	@Test
	public void profileAndInvitableFriendsNeedAFacebookSession() throws Exception {
		startWithGraph();
		LuaSdkPrilarel.fetchFacebookMyProfile(2);
		assertEquals("get facebook profile failed", new JSONObject(luaGot(2)).getString("message"));
		connect(3);
		LuaSdkPrilarel.fetchFacebookMyProfile(4);
		JSONObject me = new JSONObject(luaGot(4));
		assertTrue(me.getBoolean("success"));
		assertEquals("Ann", me.getString("name"));
		LuaSdkPrilarel.fetchFacebookInvitableFriends(5);
		JSONObject invitable = new JSONObject(luaGot(5));
		assertEquals("Cy", invitable.getJSONArray("data").getJSONObject(0).getString("name"));
	}

	@Test
	public void friendsComeWhenGrantedThroughThePrompt() throws Exception {
		startWithGraph();
		// user_friends was declined at login, so fetching friends first shows the friends prompt;
		// granting it opens the login screen again, and handle 3 gets the friends only after that
		// answer.
		connect(2, "user_friends");
		LuaSdkPrilarel.fetchFacebookMyFriends(3);
		promptAnswers("Friends permission", DialogInterface.BUTTON_POSITIVE);
		loginScreenAnswers(true);
		JSONObject got = new JSONObject(luaGot(3));
		assertEquals("fb2", got.getJSONArray("data").getJSONObject(0).getString("id"));
	}

	@Test
	public void aFriendsFetchOvertakenByAnotherSessionAnswersAndTheNextOneFetches() throws Exception {
		startWithGraph();
		connect(2);
		Session session = Session.getActiveSession();
		LuaSdkPrilarel.fetchFacebookMyFriends(3);
		// The graph answers later on the main looper, so replacing the active session while the
		// fetch waits makes it answer failure; restoring the old session lets the next fetch reach
		// the graph.
		Session.setActiveSession(new Session());
		assertFalse(new JSONObject(luaGot(3)).getBoolean("success"));
		Session.setActiveSession(session);
		LuaSdkPrilarel.fetchFacebookMyFriends(4);
		assertEquals("fb2", new JSONObject(luaGot(4)).getJSONArray("data").getJSONObject(0).getString("id"));
	}

	@Test
	public void refusedFriendsAnswerTheErrorAndAreNotAskedAgain() throws Exception {
		startWithGraph();
		connect(2, "user_friends");
		LuaSdkPrilarel.fetchFacebookMyFriends(3);
		promptAnswers("Friends permission", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(new JSONObject(luaGot(3)).getBoolean("success"));
		// Clearing the recorded dialogs makes any new prompt the latest one, so the null check
		// below shows a refused permission is not asked for again.
		ShadowAlertDialog.reset();
		LuaSdkPrilarel.fetchFacebookMyFriends(4);
		assertFalse(new JSONObject(luaGot(4)).getBoolean("success"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sendFacebookRequestShowsTheAppRequestDialogUnlessTheJsonIsBad() throws Exception {
		startWithGraph();
		connect(2);
		LuaSdkPrilarel.sendFacebookRequest("{bad", 3);
		assertFalse(new JSONObject(luaGot(3)).getBoolean("success"));
		assertNull(ShadowDialog.getLatestDialog());
		LuaSdkPrilarel.sendFacebookRequest("{\"message\": \"Join me\", \"to\": \"fb2\"}", 4);
		String text = webDialogText("apprequests");
		assertTrue(text, text.contains("message: Join me") && text.contains("to: fb2"));
		assertTrue(new JSONObject(luaGot(4)).getBoolean("success"));
	}

	/** Publishing is refused and prompts until the user grants publish_actions there. */
	private void grantPublishThroughThePrompt(Runnable publish, int handle) throws Exception {
		// The first publish answers failure at once and shows the publish prompt; after granting
		// and a second login, only a later call publishes, so tests repeat the call with a new
		// handle.
		publish.run();
		assertFalse(new JSONObject(luaGot(handle)).getBoolean("success"));
		promptAnswers("Publish permission", DialogInterface.BUTTON_POSITIVE);
		loginScreenAnswers(true);
	}

	@Test
	public void publishFacebookFeedNeedsPublishActionsThenShowsTheFeedDialog() throws Exception {
		startWithGraph();
		connect(2);
		grantPublishThroughThePrompt(() -> LuaSdkPrilarel.publishFacebookFeed("c", "n", "l", "d", "p", 3), 3);
		LuaSdkPrilarel.publishFacebookFeed("A caption", "A name", "http://link", "A description", "http://picture", 4);
		String text = webDialogText("feed");
		for (String field : new String[] { "caption: A caption", "name: A name", "link: http://link",
				"description: A description", "picture: http://picture" }) {
			assertTrue(text, text.contains(field));
		}
		assertTrue(new JSONObject(luaGot(4)).getBoolean("success"));
	}

	@Test
	public void sendFacebookAchievementNeedsPublishActionsThenPostsForMe() throws Exception {
		startWithGraph();
		connect(2);
		grantPublishThroughThePrompt(() -> LuaSdkPrilarel.sendFacebookAchievement("http://a/1", 3), 3);
		LuaSdkPrilarel.sendFacebookAchievement("http://a/1", 4);
		assertTrue(new JSONObject(luaGot(4)).getBoolean("success"));
		assertEquals(1, Request.getPosts().size());
		// Posts are recorded as path then parameters, so this prefix checks both the profile id in
		// the path and the achievement URL.
		assertTrue(Request.getPosts().get(0), Request.getPosts().get(0).startsWith("fb1/achievement Bundle[{achievement=http://a/1}]"));
	}

	@Test
	public void withoutTheProfileTheAchievementAndTheFacebookBindingFailInsteadOfCrashing() throws Exception {
		// Without graph data the "me" request finds no path, so the session opens but no current
		// Facebook user is set.
		start();
		LuaSdkPrilarel.init("en_local", 1);
		connect(2);
		assertNull(FBController.getInstance().getCurrentFBUser());
		grantPublishThroughThePrompt(() -> LuaSdkPrilarel.sendFacebookAchievement("http://a/1", 3), 3);
		LuaSdkPrilarel.sendFacebookAchievement("http://a/1", 4);
		assertFalse(new JSONObject(luaGot(4)).getBoolean("success"));
		assertTrue(Request.getPosts().isEmpty());
		// With no profile to bind, choosing Facebook on the account page answers failure without a
		// login screen to answer, and the app then reports Facebook as not logged in.
		LuaSdkPrilarel.login(5);
		accountPageAnswers(FACEBOOK_BUTTON);
		assertFalse(new JSONObject(luaGot(5)).getBoolean("success"));
		assertEquals("false", LuaSdkPrilarel.isFacebookLoggedIn());
	}

	@Test
	public void resumingWithAFacebookSessionWhoseProfileIsGoneCallsLuasLogout() throws Exception {
		startWithGraph();
		LuaSdkPrilarel.init("en_local", 7);
		LuaSdkPrilarel.login(2);
		accountPageAnswers(FACEBOOK_BUTTON);
		loginScreenAnswers(true);
		luaGot(2);
		// A resume while the profile is still in the graph makes no call on handle 7.
		controller.pause().resume();
		idle();
		assertEquals(0, logCount("CCLuaJavaBridge", "callLuaFunctionWithString(7, )"));
		// Emptying the graph makes the next resume find no profile: handle 7, given to init above,
		// is called with an empty string and the app logs out, and a later resume adds no second
		// call.
		Request.clearGraph();
		controller.pause().resume();
		assertEquals("", luaGot(7));
		assertEquals("false", LuaSdkPrilarel.isLoggedIn());
		controller.pause().resume();
		idle();
		assertEquals(1, logCount("CCLuaJavaBridge", "callLuaFunctionWithString(7, )"));
		controller.pause().stop().destroy();
		// The logout carries over to a new process: starting again shows no welcome back toast.
		newProcess();
		int toasts = ShadowToast.shownToastCount();
		start();
		assertEquals("no welcome back", toasts, ShadowToast.shownToastCount());
	}
}
