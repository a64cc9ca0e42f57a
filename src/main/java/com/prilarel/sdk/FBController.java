/*
 * Wraps the Facebook Android SDK session for one activity, through a lazily created singleton that
 * holds the login state, the access token, the current user's profile and cached friend and
 * invitable-friend lists. The host activity must call onCreate first, because it stores the
 * activity used for every dialog and UI-thread post and builds the UiLifecycleHelper. The activity
 * must then forward onResume, onPause, onSaveInstanceState, onDestroy and onActivityResult. Login,
 * friend fetches and invitable-friend fetches each keep one pending callback in a field, which is
 * answered on the UI thread and then cleared. Permission prompts use fixed request codes, and
 * onActivityResult dispatches on them to resume the flow that was waiting.
 */
package com.prilarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBController {
	private static final String TAG = FBController.class.getCanonicalName();
	/**
	 * Created on the first getInstance call. Anonymous callbacks below reach shared state through
	 * getInstance rather than through captured references.
	 */
	private static FBController _instance = null;
	
	public static final String FB_PERMISSION_PUBLIC_PROFILE = "public_profile";
	public static final String FB_PERMISSION_USER_FRIENDS = "user_friends";
	public static final String FB_PERMISSION_PUBLISH_ACTIONS = "publish_actions";
	public static final String FB_PERMISSION_EMAIL = "email";
		 
	/**
	 * Protected, so callers normally get the shared instance from getInstance instead of
	 * constructing one.
	 */
	protected FBController() {}
	
	/**
	 * Receives the result of a login attempt. Through invokeLoginCallback, a failed login always
	 * arrives as (false, null).
	 */
	public interface LoginCallback {
		public void onComplete(boolean isLoggedIn, String accessToken);
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static FBController getInstance() {
		if (_instance == null) {
			synchronized (FBController.class) {
				if (_instance == null) {
					_instance = new FBController();
				}
			}
		}
		return _instance;
	}
	
	/**
	 * Set only by onCreate. Every AlertDialog, WebDialog and runOnUiThread call in this class uses
	 * it, so onCreate must run before any of them.
	 */
	private Activity m_mainActivity;
	
	private UiLifecycleHelper m_fbUiLifecycleHelper;
	public UiLifecycleHelper getFbUiLifecycleHelper() {
		return m_fbUiLifecycleHelper;
	}	
	
	/**
	 * Normally mirrors session.isOpened() through onSessionStateChanged. It is also forced to
	 * false directly when the user refuses the email permission.
	 */
	private boolean m_isLoggedIn = false;	
	private String m_accessToken = null;
	public boolean isLoggedIn() {
		return m_isLoggedIn;
	}
	
	public String accessToken() {
		return m_accessToken;
	}
	
	/**
	 * Passing false also drops the cached profile and friend list, but it leaves the access token
	 * and the invitable-friends list as they are.
	 */
	public void setLoggedIn(boolean loggedIn) {
		m_isLoggedIn = loggedIn;
		if (!loggedIn) {
			setCurrentFBUser(null);
			setFriends(null);
		}
	}
	
	private GraphUser m_currentFBUser;
	public GraphUser getCurrentFBUser() {
		return m_currentFBUser;
	}
	
	public void setCurrentFBUser(GraphUser currentFBUser) {
		this.m_currentFBUser = currentFBUser;
	}

	private JSONArray m_friends;
	private JSONArray m_invitableFriends;
	public JSONArray getFriends() {
		return m_friends;
	}
	
	public JSONArray getInvitableFriends() {
		return m_invitableFriends;
	}	
	
	/**
	 * Clears the session's token without calling onSessionStateChanged, unlike closeFBSession.
	 * m_isLoggedIn and m_accessToken therefore stay unchanged until a session status callback
	 * reaches onSessionStateChanged.
	 */
	public void logout(){
    	Session.getActiveSession().closeAndClearTokenInformation();
	}
	
	public static String getLoggedInKey() {
		return "logged_in"; 
	}
	
	public void setFriends(JSONArray friends) {
		this.m_friends = friends;
	}
	

	public void setInvitableFriends(JSONArray friends) {
		this.m_invitableFriends = friends;
	}
	
	/**
	 * Once this is true, askForFriendsPermission answers null without showing its dialog.
	 * onActivityResult resets it to false when no open session is found.
	 */
	private boolean m_hasDeniedFriendPermission = false;
	public boolean hasDeniedFriendPermission() {
		return m_hasDeniedFriendPermission;
	}
	
	public void setHasDeniedFriendPermission(boolean hasDeniedFriendPermission) {
		this.m_hasDeniedFriendPermission = hasDeniedFriendPermission;
	}
	
	/**
	 * Non-null while a native share dialog is waiting for its result. publishFeed refuses a second
	 * share during that time, and onActivityResult hands this callback to the lifecycle helper for
	 * request codes it does not handle itself.
	 */
	private FacebookDialog.Callback m_facebookDialogCallback = null;
	
    private static final String FRIENDS_KEY = "friends";
    public static String getFriendsKey() {
    	return FRIENDS_KEY;
    }
    
	private static final String CURRENT_FB_USER_KEY = "current_fb_user";
    public static String getCurrentFbUserKey() {
    	return CURRENT_FB_USER_KEY;
    }

    /**
     * Serializes each cached friend into its own JSON string. An entry that cannot be read is
     * skipped after printing its stack trace, so the result can be shorter than the cached list.
     * Call this only after the friends have been cached.
     */
    public ArrayList<String> getFriendsAsArrayListOfStrings() {
		
	    	ArrayList<String> friendsAsArrayListOfStrings = new ArrayList<String>();
	    	
	    	for (int i = 0; i < m_friends.length(); i++) {
	    		try {
	    			JSONObject jsonObject = m_friends.getJSONObject(i);
	    			String json = jsonObject.toString();	    			
	    			friendsAsArrayListOfStrings.add(json);
	    		} catch(JSONException e) {
				    e.printStackTrace();
	    		}		    			    		
			}	    	
	    	return friendsAsArrayListOfStrings;

	}

	/**
	 * index is a position in the cached friends list, not a Facebook id. Returns null when the
	 * list is missing, the index is out of range, or reading fails.
	 */
	public JSONObject getFriend(int index)
	{
		JSONObject friend = null;
		// For example, with three cached friends, index 3 fails this check and null is returned. A
		// negative index passes the check, but getJSONObject then throws, so it ends in the catch
		// below and also returns null.
		if( m_friends != null && m_friends.length() > index ) {
			try{
				friend = m_friends.getJSONObject(index);
			}catch (JSONException e) {
				Log.e(TAG, "get json object from json array failed: " + e.getLocalizedMessage());
			}
		}

		return friend;
	}
	
	/*
	 * facebook callbacks
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		Log.d(TAG, "onCreate...");
		m_mainActivity = activity;

        // Ignores the intermediate OPENING state. Every other state first updates the login state,
        // then either fetches the profile, asks for email, or reports a failed login.
        m_fbUiLifecycleHelper = new UiLifecycleHelper(activity, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (state == SessionState.OPENING) {
					Log.d(TAG, "facebook openning session, waiting for result ....");
				} else {
					// This must run before fetchUserInformation, which does nothing unless
					// m_isLoggedIn is already true; it also refreshes the stored access token.
					onSessionStateChanged(session);
					if (session.isOpened()) {
						Log.d(TAG, "login facebook success, trying to fetch facebook user info.");
						
						// If email is already granted, the batch fetch runs immediately. Otherwise
						// a yes/no dialog comes first, and the request code passed to it is
						// matched again in onActivityResult.
						if (session.isPermissionGranted(FB_PERMISSION_EMAIL)) {
							fetchUserInformation();
						} else {
							// FB_AUTH_EMAIL_LOGIN
							askForEmailPermission(session, 262357);
						}
					} else {
						Log.d(TAG, "login facebook failed");
						// onSessionStateChanged has just set m_isLoggedIn to false here, so a
						// pending login callback receives (false, null).
						invokeLoginCallback();
					}
				}
			}
		});
        
        // Must follow the helper's construction. It lets the SDK restore the session from the
        // saved bundle.
        m_fbUiLifecycleHelper.onCreate(savedInstanceState);
		
		// Restores only the profile that onSaveInstanceState wrote under CURRENT_FB_USER_KEY; the
		// friend lists are not restored here. If the stored JSON is malformed, the profile stays
		// unset.
		if (savedInstanceState != null) {
			String currentFBUserJSONString = savedInstanceState.getString(CURRENT_FB_USER_KEY);
			if (currentFBUserJSONString != null) {
				try {
					GraphUser currentFBUser = GraphObject.Factory.create(new JSONObject(currentFBUserJSONString), GraphUser.class);
					setCurrentFBUser(currentFBUser);					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns true for the three permission request codes this class issues. Any other code goes
	 * to the lifecycle helper together with the pending share callback, and false is returned.
	 */
	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		boolean fbCallbackOccurred = true;
		
		Log.d(TAG, "onActivityResult...");
        if (requestCode == 262356) {
        	Log.d(TAG, "request code == FB_AUTH_FRIENDS_GET_MY_FRIENDS, requestFriendsPermission for get my friend list ");
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
        		// The session has to take the activity result before isPermissionGranted is
        		// checked, or the newly granted permission would not be seen yet.
        		session.onActivityResult(m_mainActivity, requestCode, resultCode, data);
        		if (session.isPermissionGranted(FB_PERMISSION_USER_FRIENDS)) {
        			// Passes a null callback, so the callback stored by the earlier fetchMyFriends
        			// call stays in m_fetchMyFriendsCallback and is answered when this request
        			// finishes.
        			fetchMyFriends(true, null);
        		} else {
        			setHasDeniedFriendPermission(true);
        			invokeFetchMyfriendCallback(null);
        		}
        	} else {
        		// With no open session the denial flag goes back to false, so a later fetch shows
        		// the prompt again.
        		setHasDeniedFriendPermission(false);
        		invokeFetchMyfriendCallback(null);
        	}
        } else if (requestCode == 262357) {
			Log.d(TAG, "request code == FB_AUTH_EMAIL_LOGIN, login ask for email permission ");
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				session.onActivityResult(m_mainActivity, requestCode, resultCode, data);
				if (session.isPermissionGranted(FB_PERMISSION_EMAIL)) {
					fetchUserInformation();
				} else {
					// Refusing email ends the whole login: the session is cleared, the state is
					// reset, and the pending login callback receives (false, null).
					Session.getActiveSession().closeAndClearTokenInformation();
					m_isLoggedIn = false;
					m_accessToken = null;
					invokeLoginCallback();
				}
			} else {
				Session.getActiveSession().closeAndClearTokenInformation();
				m_isLoggedIn = false;
				m_accessToken = null;
				invokeLoginCallback();
			}
		} else if (requestCode == 262358) {
			// The session takes the publish permission result; no pending post or achievement is
			// resumed.
			Log.d(TAG, "request publish_action result");
			Session.getActiveSession().onActivityResult(m_mainActivity, requestCode, resultCode, data);
		} else {
        	fbCallbackOccurred = false;
        	// Returns false even though the helper may still handle the result, for example a
        	// native share dialog's result.
        	m_fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data, m_facebookDialogCallback);
        }
        
        return fbCallbackOccurred;
	}
	

	public void onResume() {
		Log.d(TAG, "onResume...");
		m_fbUiLifecycleHelper.onResume();
	}

	public void onPause() {
		Log.d(TAG, "onPause...");
		m_fbUiLifecycleHelper.onPause();
	}

	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState...");
		
		m_fbUiLifecycleHelper.onSaveInstanceState(outState);
		
		if (getCurrentFBUser() != null && outState != null) {
			outState.putString(CURRENT_FB_USER_KEY, getCurrentFBUser().getInnerJSONObject().toString());
		}
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy...");
		m_fbUiLifecycleHelper.onDestroy();
	}	
	
	/*
	 * private helper functions
	 */
	
	private void requestPermission(int requestCode, String permission) {
    	// Asks the active session for one extra permission. The request code returns through
    	// onActivityResult, which decides how to continue.
    	Log.d(TAG, "Requesting " + permission + " permissions.");
    	Session.NewPermissionsRequest newPermissionsRequest = 
		    		new Session.NewPermissionsRequest(m_mainActivity, permission)
		    				   .setRequestCode(requestCode);

        Session.getActiveSession().requestNewReadPermissions(newPermissionsRequest);    	
	}
	
	private void askForEmailPermission(final Session session, final int requestCode) {
		// Yes requests the email permission. No clears the session and reports a failed login at
		// once.
		new AlertDialog.Builder(m_mainActivity)
					   .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int id) {
									requestPermission(requestCode, FB_PERMISSION_EMAIL);
								}
							})
					   .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {				
									@Override
									public void onClick(DialogInterface dialog, int id) {
										Session.getActiveSession().closeAndClearTokenInformation();
										m_isLoggedIn = false;
										m_accessToken = null;
										invokeLoginCallback();
									}
							})
					   .setTitle(R.string.with_email_dialog_title)
               		   .setMessage(R.string.with_email_dialog_message)
					   .show();		
	}
	
	/**
	 * Holds the single pending login callback. invokeLoginCallback clears it after calling it.
	 */
	private LoginCallback m_loginCallback = null;
	public void login(final List<String> permissions, LoginCallback callback) {
		Log.d(TAG, "login....");
		// While a login is already pending, a new callback is answered immediately with the
		// current state and no new session open is started. A null callback skips this check
		// entirely.
		if (callback != null) {
			if (m_loginCallback != null) {
				callback.onComplete(m_isLoggedIn, m_accessToken);
				return;
			}
			m_loginCallback = callback;
		}
		
		if (!m_isLoggedIn) {
			Log.d(TAG, "trying open facebook session...");
			// The empty callback leaves all state handling to the status callback given to the
			// UiLifecycleHelper in onCreate.
			Session.openActiveSession(m_mainActivity, true, permissions, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
				}
			});
		} else {
			//user already logged , invoke login callback
			invokeLoginCallback();
		}
	}

	/**
	 * The posted Runnable reads the login state when it runs, not when it is posted. The field is
	 * then cleared so that a later login can store a new callback.
	 */
	private void invokeLoginCallback() {
		if (m_loginCallback != null) {
			getInstance().m_mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FBController controller = FBController.getInstance();
					Log.d(TAG, "invokeLoginCallback: " + controller.m_accessToken);
					if (controller.m_isLoggedIn) {
						controller.m_loginCallback.onComplete(true, controller.m_accessToken);
					} else {	
						controller.m_loginCallback.onComplete(false, null);
					}
					controller.m_loginCallback = null;
				}
			});
		}
	}
	
	private void fetchUserInformation() {
		// Does nothing unless the session state has already been marked logged in. It batches the
		// friends request (only when user_friends is granted), the profile request and the
		// invitable-friends request. A failed request is only logged, and the login is still
		// reported according to m_isLoggedIn.
		if (m_isLoggedIn) {
			Log.d(TAG, "fetch user facebook information");
			final Session session = Session.getActiveSession();
			/*
			 * make multiple request to get more facebook user's information
			 * 
			 */
			RequestBatch requestBatch = new RequestBatch();

			if (session.isPermissionGranted(FB_PERMISSION_USER_FRIENDS)) {
				//get friend list			
				Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						Log.d(TAG, "finish get friend list");
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, "get facebook friend list failed: " + error.toString());
						} else if (session == Session.getActiveSession()) {					
							JSONArray friends = new JSONArray();
							Iterator<GraphUser> iter = users.iterator();
							while(iter.hasNext())
							{
								GraphUser user = iter.next();
								friends.put(user.getInnerJSONObject());
							}
							FBController.getInstance().setFriends(friends);					
						}						
					}
	
				});	
				Bundle params = new Bundle();
				// Limits each friend to these fields. fetchMyFriends asks for id, name and devices
				// instead, so the fields in the cached list depend on which path last filled it.
				params.putString("fields","name,first_name,last_name");
				friendsRequest.setParameters(params);
				
				requestBatch.add(friendsRequest);
			}

			//get my detail profile
			Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
				// callback after Graph API response with user object
				@Override
				public void onCompleted(GraphUser user, Response response) {
					Log.d(TAG, "finish get my facebook profile");
					FacebookRequestError error = response.getError();					
					if (error != null) {
						Log.e(TAG, "get my facebook profile failed: " + error.toString());
					} else if (session == Session.getActiveSession()) {
						FBController.getInstance().setCurrentFBUser(user);
					}					
				}
			});
			
			requestBatch.add(meRequest);
			

			//get friends that can be invited to this game
	        Request invitableFriendsRequest = Request.newGraphPathRequest(session, "/me/invitable_friends",
	                new Request.Callback() {
	                    @Override
	                    public void onCompleted(Response response) {
	                    	Log.d(TAG, "finish get invitable friends");
	                    	FacebookRequestError error = response.getError();
	                        if (error != null) {
	                            Log.e(TAG, error.toString());
	                        } else  if(session == Session.getActiveSession()){
	                        	if(response != null){	                        		
	                                // The "data" property of the Graph response holds the array of
	                                // invitable friends.
	                                JSONArray dataArray = (JSONArray)response
	                                        .getGraphObject().getProperty("data");
	
	                                FBController.getInstance().setInvitableFriends(dataArray);
	                        	}
	                        }
	                    }
	
	                });
	        
	        Bundle invitableParams = new Bundle();
	        invitableParams.putString("fields", "id,name,picture");
	        invitableFriendsRequest.setParameters(invitableParams);

	        requestBatch.add(invitableFriendsRequest);
	        
	        // Runs once for the whole batch, so the login is reported after all of its requests
	        // finish rather than once per request.
	        requestBatch.addCallback(new RequestBatch.Callback(){
				@Override
				public void onBatchCompleted(RequestBatch batch) {
	        		Log.d(TAG, "fetchUserInformation, request batch finished....");	  
	        		invokeLoginCallback();
				}	        	
	        });
	        
			requestBatch.executeAsync();  
			

		}
	}

	/**
	 * Updates the state at once through onSessionStateChanged, leaving m_isLoggedIn false and the
	 * token null. The cached profile and friend lists are kept.
	 */
	public void closeFBSession() {
		Session session = Session.getActiveSession();
		session.closeAndClearTokenInformation();
		onSessionStateChanged(session);
	}
	
	public interface FetchMyProfileCallback {
		public void onComplete(GraphUser user);
	}
	
	/**
	 * Without force, a cached profile is returned synchronously on the caller's thread. The
	 * network path posts its result to the UI thread. callback must not be null.
	 */
	public void fetchUserDetails(boolean force, final FetchMyProfileCallback callback) {
		Log.d(TAG, "fetchUserDetails, force = " + force);
		GraphUser me = getCurrentFBUser();
		if (me != null && !force) {
			try {
				// Indents the cached profile by four spaces purely for the log.
				Log.d(TAG, "fetchUserDetails, return cached profile: " + me.getInnerJSONObject().toString(4));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback.onComplete(me);
		} else {
			final Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
					// callback after Graph API response with user object
					@Override
					public void onCompleted(GraphUser user, Response response) {
						Log.d(TAG, "finish get my facebook profile");
						FacebookRequestError error = response.getError();					
						if (error != null) {
							Log.e(TAG, "get my facebook profile failed: " + error.toString());
							invokeCallback(null);
						} else if (session == Session.getActiveSession()) {
							FBController.getInstance().setCurrentFBUser(user);
							invokeCallback(user);
						} else {
							invokeCallback(null);
						}
					}
					
					private void invokeCallback(final GraphUser me) {
						FBController.getInstance().m_mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onComplete(me);							
							}
						});
					}
				});
				meRequest.executeAsync();
			} else {
				Log.e(TAG, "facebook session is not openned yet");
				// With no open session, the caller synchronously receives whatever is cached,
				// which may be null.
				callback.onComplete(me);
			}
		}
	}
	
	private void askForFriendsPermission(final Session session, final int requestCode) {
		// A remembered denial answers null without showing the dialog. No records the denial. Yes
		// requests the permission, and the flow resumes in onActivityResult under the given
		// request code.
		if (hasDeniedFriendPermission()) {
			invokeFetchMyfriendCallback(null);
		} else {
			new AlertDialog.Builder(m_mainActivity)
					   .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int id) {
									requestPermission(requestCode, FB_PERMISSION_USER_FRIENDS);
								}
							})
					   .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {				
									@Override
									public void onClick(DialogInterface dialog, int id) {
										FBController.getInstance().setHasDeniedFriendPermission(true);
										invokeFetchMyfriendCallback(null);
									}
							})
					   .setTitle(R.string.with_friends_dialog_title)
               		   .setMessage(R.string.with_friends_dialog_message)
					   .show();
		}
	}
	
	public interface FetchMyFriendsCallback {
		public void onComplete(JSONArray friends);
	}
	
	/**
	 * Holds the single pending friends callback. invokeFetchMyfriendCallback clears it.
	 */
	private FetchMyFriendsCallback m_fetchMyFriendsCallback = null;
	/**
	 * Rechecks the field on the UI thread, so each stored callback fires at most once and later
	 * calls do nothing.
	 */
	private void invokeFetchMyfriendCallback(final JSONArray friends) {
		getInstance().m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (FBController.getInstance().m_fetchMyFriendsCallback != null) {
					FBController.getInstance().m_fetchMyFriendsCallback.onComplete(friends);
					FBController.getInstance().m_fetchMyFriendsCallback = null;
				}
			}
		});
	}
	
	/**
	 * For example, with five cached friends and force false, the cache is returned through the UI
	 * thread and no request is sent. An empty cached array counts as missing and triggers a fetch.
	 */
	public void fetchMyFriends(boolean force, FetchMyFriendsCallback callback) {
		final JSONArray cached = getFriends();		
		final Session session = Session.getActiveSession();
		
		if (callback != null) {
			// A second caller that arrives while a fetch is pending receives the cache
			// synchronously, and no new fetch is started.
			if (m_fetchMyFriendsCallback != null) {
				callback.onComplete(cached);
				return;
			} else {
				m_fetchMyFriendsCallback = callback;
			}
		}
		
		if (cached != null && cached.length() > 0 && !force) {
			invokeFetchMyfriendCallback(cached);
		}
		else if (session.isPermissionGranted(FB_PERMISSION_USER_FRIENDS)) {
			//get friend list			
			Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					Log.d(TAG, "finish get friend list");
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.e(TAG, "get facebook friend list failed: " + error.toString());
						FBController.getInstance().invokeFetchMyfriendCallback(null);						
					} else if (session == Session.getActiveSession()) {					
						JSONArray friends = new JSONArray();
						Iterator<GraphUser> iter = users.iterator();
						while(iter.hasNext())
						{
							GraphUser user = iter.next();
							friends.put(user.getInnerJSONObject());
						}
						FBController.getInstance().setFriends(friends);							
						FBController.getInstance().invokeFetchMyfriendCallback(friends);
					} else {
						// The active session changed meanwhile; the caller still gets a callback,
						// with null.
						FBController.getInstance().invokeFetchMyfriendCallback(null);
					}
				}
			});	
			Bundle params = new Bundle();			
			params.putString("fields","id,name,devices");
			friendsRequest.setParameters(params);
			// Sends the single request on its own, outside any batch.
			Request.executeBatchAsync(friendsRequest);
		} else {
			// FB_AUTH_FRIENDS_GET_MY_FRIENDS
			askForFriendsPermission(session, 262356);
		}
	}
	
	public interface FetchInvitableFriendsCallback {
		public void onComplete(JSONArray friends);
	}
	
	private FetchInvitableFriendsCallback m_fetchInvitableFriendsCallback = null;
	/**
	 * Behaves the same way as invokeFetchMyfriendCallback: the field is rechecked on the UI thread
	 * and cleared after one call.
	 */
	private void invokeFetchInvitablefriendCallback(final JSONArray friends) {
		getInstance().m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (FBController.getInstance().m_fetchInvitableFriendsCallback != null) {
					FBController.getInstance().m_fetchInvitableFriendsCallback.onComplete(friends);
					FBController.getInstance().m_fetchInvitableFriendsCallback = null;
				}
			}
		});
	}
	
	/**
	 * Follows the same pending-callback and cache rules as fetchMyFriends. When the cache is empty
	 * or force is set, it sends the request without checking any permission.
	 */
	public void fetchInvitableFriends(boolean force, FetchInvitableFriendsCallback callback) {
		final JSONArray cached = getInvitableFriends();
		
		final Session session = Session.getActiveSession();		
		if (callback != null) {
			if (m_fetchInvitableFriendsCallback != null) {
				callback.onComplete(cached);
				return;
			} else {
				m_fetchInvitableFriendsCallback = callback;
			}
		}
		
		if (cached != null && cached.length() > 0 && !force) {
			invokeFetchInvitablefriendCallback(cached);
		} else {
			Request invitableFriendsRequest = Request.newGraphPathRequest(session, "/me/invitable_friends",
	                new Request.Callback() {
	                    @Override
	                    public void onCompleted(Response response) {
	                    	FacebookRequestError error = response.getError();
	                        if (error != null) {
	                            Log.e(TAG, error.toString());
	                            FBController.getInstance().invokeFetchInvitablefriendCallback(null);
	                        } else  if(session == Session.getActiveSession()){
	                        	if(response != null){	                        		
	                                JSONArray dataArray = (JSONArray)response.getGraphObject().getProperty("data");
	                                FBController.getInstance().setInvitableFriends(dataArray);
	                                FBController.getInstance().invokeFetchInvitablefriendCallback(dataArray);
	                        	}
	                        } else {
	                        	FBController.getInstance().invokeFetchInvitablefriendCallback(null);
	                        }
	                    }
	
	                });
	        
	        Bundle invitableParams = new Bundle();
	        invitableParams.putString("fields", "id,name,picture");
	        invitableFriendsRequest.setParameters(invitableParams);

	        Request.executeBatchAsync(invitableFriendsRequest);
		}
	}
	
	/*
	 * callback by facebook
	 */
	
	private void onSessionStateChanged(Session session) {
        // Keeps the token consistent with the flag: it is taken from the session only while the
        // session is open, and otherwise it is null.
        m_isLoggedIn = session.isOpened();
        if(m_isLoggedIn) {
        	Log.d(TAG, "facebook account is now logged in.");
        	m_accessToken = session.getAccessToken();
        } else{
        	Log.d(TAG, "facebook account is NOT logged in.");
        	m_accessToken = null;
        }
	}


	
	/*
	 * social interface
	 */

    public interface SocialCallCallback {
    	/**
    	 * success is true when no error came back. values carries the dialog's result bundle, and
    	 * it is null on the paths that fail early.
    	 */
    	public void onComplete(boolean success, Bundle values);
    }
    
    private void showDialogWithoutNotificationBar(String action,
            Bundle parameters, final SocialCallCallback callback) {
        // Builds a web dialog for the given Graph dialog action. The listener posts the outcome to
        // the UI thread, with success meaning that no FacebookException was passed in.
        WebDialog dialog = (new WebDialog.Builder(m_mainActivity, Session.getActiveSession(),action, parameters))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(final Bundle values, final FacebookException error) {
                        FBController.getInstance().m_mainActivity.runOnUiThread(new Runnable() {
                        	@Override
                        	public void run() {
                        		callback.onComplete(error == null, values);
                        	}
                        });
                    }

                }).build();
        // FLAG_FULLSCREEN on the dialog's window hides the status bar while it is shown.
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.show();
    }

    /*
     * Sending request
     */	    

    public void sendRequest(Bundle parameters, final SocialCallCallback callback) {
    	final Session session = Session.getActiveSession();
    	if (session != null && session.isOpened()) {
    		// The caller's parameters go unchanged to the "apprequests" web dialog.
    		showDialogWithoutNotificationBar("apprequests", parameters, callback);
    	} else {
    		Log.e(TAG, "no active facebook session, can't send facebook request");
    		callback.onComplete(false, null);
    	}
    }

    /*
     * sending news feeds
     */

	private void askForPublishActions(final int requestCode) {
		// No only writes a log entry, because callers have already reported failure before showing
		// this prompt.
		new AlertDialog.Builder(m_mainActivity)
					   .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int id) {
									requestPermission(requestCode, FB_PERMISSION_PUBLISH_ACTIONS);
								}
							})
					   .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {				
									@Override
									public void onClick(DialogInterface dialog, int id) {
										Log.d(TAG, "user cancel pushlish_action permission granting");
									}
							})
					   .setTitle(R.string.publish_dialog_title)
				 	   .setMessage(R.string.publish_dialog_message)
					   .show();		
	}
    
    /**
     * Prefers the native share dialog and allows only one pending share at a time. Otherwise it
     * uses the web feed dialog when publish_actions is granted. Otherwise it reports failure and
     * prompts for the permission, and granting it does not retry, so the caller must call again.
     */
    public void publishFeed(final String linkDescription, final String linkUrl, final String pictureUrl, final String name, final String caption,
    		final SocialCallCallback callback) {
    	Session session = Session.getActiveSession();
    	if (session != null && session.isOpened()) {    		
    		if (FacebookDialog.canPresentShareDialog(m_mainActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
    			if (m_facebookDialogCallback != null) {
    				Log.e(TAG, "facebook dialog is busy, cancel publish feed...");
    				callback.onComplete(false, null);
    			} else {	    			
    				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(m_mainActivity)
    					.setLink(linkUrl)
    					.setName(name)
    					.setDescription(linkDescription)
    					.setCaption(caption)
    					.setPicture(pictureUrl)
    					.build();

		    		// Stored before present so that onActivityResult can pass it to the lifecycle
		    		// helper. Both outcomes clear it, which makes room for the next share.
		    		m_facebookDialogCallback = new FacebookDialog.Callback() {
					    @Override
					    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					        Log.e(TAG, "publish feed failed: " + error.getLocalizedMessage());
					        FBController.getInstance().m_facebookDialogCallback = null;
					        callback.onComplete(false, null);
					    }
					
					    @Override
					    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					    	Log.d(TAG, "publish feed success: " + data.toString());
					    	FBController.getInstance().m_facebookDialogCallback = null;
					    	callback.onComplete(true, data);
					    }
					};

					// Lets the lifecycle helper match the returning activity result to this share
					// dialog.
					getFbUiLifecycleHelper().trackPendingDialogCall(shareDialog.present());
    			}
	    	} else {	    		
	    		if (session.isPermissionGranted(FB_PERMISSION_PUBLISH_ACTIONS)) {
	    			//show web walk though dialog
			    	Bundle params = new Bundle();
			    	params.putString("link", linkUrl);
			    	params.putString("name", name);
			    	params.putString("caption", caption);	    	
			    	params.putString("description", linkDescription);
			    	params.putString("picture", pictureUrl);
	
			    	showDialogWithoutNotificationBar("feed", params, callback);
	    		} else {
	    			// Failure is reported before the permission dialog appears, so the caller
	    			// never waits on the prompt.
	    			callback.onComplete(false, null);
	    			// FB_AUTH_PUBLISH_ACTIONS
	    			askForPublishActions(262358);
	    		}	    		
	    	}
    	} else {
    		Log.e(TAG, "no active facebook session, can't publish facebook feeds...");
    		callback.onComplete(false, null);
    	}
    }
    
    /**
     * Posts to the "<profile id>/achievement" edge with the achievement URL. For profile id "123"
     * the path is "123/achievement".
     */
    public void sendAchievement(final String url, final SocialCallCallback callback) {
    	final Session session = Session.getActiveSession();
    	
    	if (session != null && session.isOpened()) {
    		if (session.isPermissionGranted(FB_PERMISSION_PUBLISH_ACTIONS)) {
    			if (getCurrentFBUser() == null) {
    				// the profile naming the achievement's owner failed or has not arrived yet
    				callback.onComplete(false, null);
    				return;
    			}
	    		Bundle params = new Bundle();
				params.putString("achievement", url);
				
				// The profile id comes from the cached current user, which is why a missing
				// profile ends the call earlier.
				Request sendAchievementRequest = new Request(
						Session.getActiveSession(),
						getCurrentFBUser().getId() + "/achievement",
						params,
						HttpMethod.POST,
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {			            	   
								FacebookRequestError error = response.getError();
								// This result is not posted through runOnUiThread, unlike the
								// dialog paths. success means no request error, and values is
								// always null.
								callback.onComplete(error == null, null);
							}
						});
				
				Request.executeBatchAsync(sendAchievementRequest);
	    		
    		} else {
    			callback.onComplete(false, null);
    			// FB_AUTH_PUBLISH_ACTIONS
    			askForPublishActions(262358);
    		}
    	} else {
    		callback.onComplete(false, null);
    	}
    }
   
}
