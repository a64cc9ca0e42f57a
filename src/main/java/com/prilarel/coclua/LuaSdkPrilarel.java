/*
 * Exposes FVPlatform account, payment and Facebook calls to Lua as static methods. Each
 * asynchronous method hops to the UI thread through Coclua.context, calls FVPlatform, and passes
 * the JSON string result to a Lua function named by an integer handle through invokeLuaCallback,
 * which moves back to the GL thread. The status getters instead run on the caller's thread and
 * return plain strings. The asynchronous methods dereference Coclua.context without a null check,
 * so it must be set before Lua calls them.
 */
package com.prilarel.coclua;

import android.os.Bundle;
import android.util.Log;

import com.prilarel.sdk.FVPlatform;

import java.util.Iterator;

import org.cocos2dx.lib.CCLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaSdkPrilarel {
	private static final String TAG = LuaSdkPrilarel.class.getCanonicalName();
	private static final String APP_ID = "YOUR_PRILAREL_APP_ID"; 
	
	/**
	 * Lua handle for the logout callback, stored by init; until init runs it is 0, which
	 * invokeLuaCallback rejects with an error log.
	 */
	private static int luaOnLogout = 0;
	
	public static void init(final String location, final int onLogout) {
		Coclua.context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Stored on the UI thread before the listener is registered, so a logout can only
				// ever see the handle from the latest init.
				LuaSdkPrilarel.luaOnLogout = onLogout;
				Log.d(TAG, "init prilarel sdk, appId="+APP_ID+", location="+location);
				FVPlatform.getInstance().initSdk(Coclua.context, APP_ID,
						location, new FVPlatform.LogoutListener() {
							@Override
							public void onLogout() {
								Log.d(TAG, "calling lua on logout");
								// Passing false keeps the Lua function registered, so every later
								// logout can call it again.
								LuaSdkPrilarel.invokeLuaCallback( LuaSdkPrilarel.luaOnLogout, "", false);
							}
						});
			}
		});
		
	}
	
	public static void login(final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "calling fvplatform login....");
				FVPlatform.getInstance().login(new FVPlatform.CallbackListener() {
					@Override
					public void onComplete(String jsonResult) {
						Log.d(TAG, "login result: " + jsonResult);
						// The handle is released after this single call, so Lua must pass a fresh
						// function for each login.
						LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
					}
				});
			}
		});
		
	}
	
	public static void switchAccount(final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "calling fvplatform switchAccount ....");
				FVPlatform.getInstance().switchAccount(new FVPlatform.CallbackListener() {
					@Override
					public void onComplete(String jsonResult) {
						Log.d(TAG, "switch account result: " + jsonResult);
						LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
					}
				});
			}
		});
		
	}

	public static void guestLogin(final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "calling fvplatform guestLogin ....");
				FVPlatform.getInstance().guestLogin(new FVPlatform.CallbackListener() {
					@Override
					public void onComplete(String jsonResult) {
						Log.d(TAG, "guest login result: " + jsonResult);
						LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
					}
				});
			}
		});
		
	}
	
	public static String isLoggedIn() {
		// String concatenation turns the boolean into "true" or "false" for Lua.
		return ""+FVPlatform.getInstance().isLoggedIn();		
	}
	
	public static String isFacebookLoggedIn() {
		return ""+FVPlatform.getInstance().isFacebookLoggedIn();
	}
	
	public static String isGuest() {
		return ""+FVPlatform.getInstance().isGuest();
	}
	
	public static String accountType() {
		// Returns FVPlatform's sessionSDK value unchanged.
		return FVPlatform.getInstance().sessionSDK();
	}
	
	
	public static String getSession() {
		return FVPlatform.getInstance().getFVSession();
	}
	
	public static void connectFacebook(final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "calling fvplatform connectFacebook ....");
				FVPlatform.getInstance().connectFacebook(new FVPlatform.CallbackListener() {
					@Override
					public void onComplete(String jsonResult) {
						Log.d(TAG, "connect facebook account result: " + jsonResult);
						LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
					}
				});
			}
		});
	}
	
	public static void purchase(final String productId, final String cpOrder, final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				FVPlatform.getInstance().purchase(productId, cpOrder, new FVPlatform.CallbackListener() {
					
					@Override
					public void onComplete(String jsonResult) {
						Log.d(TAG, "purchase result: " + jsonResult);
						
						// The result is parsed only to report successful purchases to the tracker.
						// For example
						// {"success":true,"price":0.99,"item_name":"gems","currency":"USD"} leads
						// to advertiserTrackPayment("gems", 0.99, "USD"). A missing key or
						// malformed text throws JSONException, which is caught, so nothing is
						// tracked.
						try {
							JSONObject result = new JSONObject(jsonResult);

							boolean success = result.getBoolean("success");
							if (success) {
								double price = result.getDouble("price");
								String itemName = result.getString("item_name");
								String currency = result.getString("currency");
								SdkController.getInstance().advertiserTrackPayment(itemName, price, currency);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Runs whether or not parsing succeeded, and Lua always receives the raw,
						// unmodified result string.
						LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
					}
				});
			}
		});
		
	}
	
	public static void fetchFacebookMyProfile(final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FVPlatform.getInstance().fetchMyFacebookProfile(
						true,
						new FVPlatform.CallbackListener() {

							@Override
							public void onComplete(String jsonResult) {
								Log.d(TAG, "fetch facebook my profile result: " + jsonResult);
								LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
							}
						});
				
			}});
		
	}
	
	public static void fetchFacebookMyFriends(final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FVPlatform.getInstance().fetchMyFacebookFriends(
						true,
						new FVPlatform.CallbackListener() {

							@Override
							public void onComplete(String jsonResult) {
								Log.d(TAG, "fetch facebook my friends result: " + jsonResult);
								LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
							}
						});
				
			}});
	}
	
	public static void fetchFacebookInvitableFriends(final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FVPlatform.getInstance().fetchFacebookInvitableFriends(
						true,
						new FVPlatform.CallbackListener() {

							@Override
							public void onComplete(String jsonResult) {
								Log.d(TAG, "fetch facebook invitable friends result: " + jsonResult);
								LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
							}
						});
				
			}});
	}
	
	public static void sendFacebookRequest(final String requestParamInJson, final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonParams = new JSONObject(requestParamInJson);
					Bundle params = new Bundle();
					// Every value is read with getString, so the Bundle holds only strings;
					// {"message":"hi","to":123} becomes message="hi" and to="123".
					Iterator<String> iter =  jsonParams.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = jsonParams.getString(key);
						params.putString(key, value);
					}

					FVPlatform.getInstance().sendFacebookRequest(params, new FVPlatform.CallbackListener() {

						@Override
						public void onComplete(String jsonResult) {
							Log.d(TAG, "send facebook request result: " + jsonResult);
							LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
						}
					});
				} 
				catch (JSONException e) {
					// Lua still gets exactly one callback, with a fixed failure object, and its
					// handle is released as on success.
					Log.e(TAG, "send facebook request exception: " + e.getLocalizedMessage());
					// no params or invalid json string to parse
					LuaSdkPrilarel.invokeLuaCallback(onComplete, "{\"success\": false}", true);
				}
			}
		});
	}
	
	public static void publishFacebookFeed(
			final String caption, 
			final String name,
			final String linkUrl,
			final String description,
			final String pictureUrl,
			final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// FVPlatform takes the fields in a different order from this method's parameters:
				// description, linkUrl, pictureUrl, name, caption.
				FVPlatform.getInstance().publishFacebookFeed(
						description, linkUrl, pictureUrl, name, caption, new FVPlatform.CallbackListener() {

							@Override
							public void onComplete(String jsonResult) {
								Log.d(TAG, "publish facebook feed result: " + jsonResult);
								LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
							}
						});
			}
		});
	}
	
	public static void sendFacebookAchievement(
			final String actionList, 
			final int onComplete) {
		Coclua.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FVPlatform.getInstance().sendFacebookAchievement(actionList, new FVPlatform.CallbackListener() {

							@Override
							public void onComplete(String jsonResult) {
								Log.d(TAG, "send facebook achievement result: " + jsonResult);
								LuaSdkPrilarel.invokeLuaCallback(onComplete, jsonResult, true);
							}
						});
			}
		});
	}
	/**
	 * Calls the Lua function on the GL thread with param, then releases the handle when
	 * shouldRelease is true, after which that handle must not be used again. A handle of 0 or
	 * below is never called or released; it only produces an error log.
	 */
	static void invokeLuaCallback(final int luaFunId, final String param, final boolean shouldRelease) {
		Coclua.context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (luaFunId > 0) {
					CCLuaJavaBridge.callLuaFunctionWithString(luaFunId, param);
					if (shouldRelease) {
						CCLuaJavaBridge.releaseLuaFunction(luaFunId);
					}
				} else {
					Log.e(LuaSdkPrilarel.TAG, "invoke lua callback, invalid function id: " + luaFunId);
				}
			}
		});
	}
	
}
