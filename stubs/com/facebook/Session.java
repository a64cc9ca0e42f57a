/*
 * Stand-in for the Facebook Android SDK 3.x Session (Facebook's login servers can't be had here).
 * Opening starts the stand-in's LoginActivity for result; the user's answer comes back through
 * onActivityResult: RESULT_OK opens the session with the asked permissions, less those the user
 * declined, and a fresh token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static final String TAG = "FacebookSession";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;
		private int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}

	private static Session activeSession;
	/** The UiLifecycleHelper's callback, told of every state change of the active session. */
	static StatusCallback lifecycleCallback;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final Set<String> permissions = new HashSet<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private List<String> pendingPermissions;
	private int pendingRequestCode;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** The stand-in keeps no token cache, so the login screen shows whatever allowLoginUI says. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		Session session = new Session();
		session.callbacks.add(callback);
		setActiveSession(session);
		session.startLogin(activity, new ArrayList<String>(permissions), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		session.setState(SessionState.OPENING, null);
		return session;
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		startLogin(request.activity, request.permissions, request.requestCode);
	}

	private void startLogin(Activity activity, List<String> asked, int requestCode) {
		pendingPermissions = asked;
		pendingRequestCode = requestCode;
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(asked));
		activity.startActivityForResult(intent, requestCode);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (pendingPermissions == null || requestCode != pendingRequestCode) {
			return false;
		}
		List<String> asked = pendingPermissions;
		pendingPermissions = null;
		if (resultCode == Activity.RESULT_OK) {
			permissions.addAll(asked);
			if (data != null && data.hasExtra(LoginActivity.EXTRA_DECLINED_PERMISSIONS)) {
				permissions.removeAll(data.getStringArrayListExtra(LoginActivity.EXTRA_DECLINED_PERMISSIONS));
			}
			if (state != SessionState.OPENED) {
				accessToken = UUID.randomUUID().toString();
				setState(SessionState.OPENED, null);
			}
		} else if (state == SessionState.OPENING) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("login cancelled"));
		}
		return true;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public boolean isPermissionGranted(String permission) {
		return isOpened() && permissions.contains(permission);
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		Log.d(TAG, state + " -> " + newState);
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
		if (lifecycleCallback != null && this == activeSession) {
			lifecycleCallback.call(this, newState, exception);
		}
	}
}
