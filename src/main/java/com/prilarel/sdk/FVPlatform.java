/*
 * Connects a host activity to a login backend, Facebook and Google Play billing through one shared
 * instance. initSdk must run first: it fixes the backend base URL, language, app id, time zone,
 * device model and advertising identifiers that every backend URL carries. onCreate restores the
 * saved session and builds the billing processor, and the host must forward its lifecycle calls
 * and onActivityResult. Login-type flows park one caller callback in m_loginCallback; backend
 * answers go through invokeLoginCallback on the UI thread, which replaces and saves the active
 * FVSession before clearing the slot. Purchases and Facebook connects use their own one-shot
 * slots, and results reach callers as JSON strings.
 */
package com.prilarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.prilarel.android.Utils;
import com.prilarel.android.WebviewActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zentaren.common.FVSession;
import com.zentaren.common.FVSessionState;
import com.zentaren.ggplay.v3.BillingProcessor;
import com.zentaren.ggplay.v3.SkuDetails;
import com.zentaren.ggplay.v3.TransactionDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FVPlatform is the backend implementation of the sdk API.
 * <p/>
 * Calling onCreate and onResume in the activity's callbacks is mandatory.
 */
public class FVPlatform {
    private static final String TAG = FVPlatform.class.getCanonicalName();
    /**
     * The same permission list is requested by both Facebook login paths, facebookLogin and
     * connectFacebook.
     */
    private static final ArrayList<String> fb_permissions =
            new ArrayList<String>(Arrays.asList("email", "public_profile", "user_friends"));

    /**
     * Created lazily by getInstance; the billing handler and HTTP handlers call back through
     * getInstance, so they reach this same object and its pending-callback fields.
     */
    private static FVPlatform _instance = null;

    /**
     * Receives a JSON string. Results built in this class put a boolean "success" first, and
     * failures made by jsonError add a "message"; backend responses are passed through as
     * received.
     */
    public interface CallbackListener {
        void onComplete(String jsonResult);
    }

    /**
     * Called from onResume when a Facebook-backed session turns out to have lost its Facebook
     * login.
     */
    public interface LogoutListener {
        void onLogout();
    }

    /**
     * Set by initSdk from its arguments, FVConfig and the device; the URL builders copy them into
     * query parameters, so calls that reach the backend need initSdk first.
     */
    private String m_appId;
    private String m_baseUrl;
    private String m_location;
    private String m_tzName;
    private String m_lang;
    private String m_deviceModel;

    /**
     * A non-null slot means a flow is waiting for its answer: a new call that passes its own
     * callback is refused while the slot is set, and each invoke method clears its slot right
     * after delivering. A call with a null callback still runs but leaves the slot as it was.
     */
    private CallbackListener m_loginCallback;
    private CallbackListener m_purchaseCallback;
    private CallbackListener m_connectCallback;
    private LogoutListener   m_logoutCallback;

    /**
     * Assigned by both onCreate and initSdk; used to post results to the UI thread, to open the
     * activity's preferences and to start the web login page.
     */
    private Activity m_activity;

    /**
     * Stay empty until initSdk reads them; the URL builders leave out a null or empty identifier
     * instead of sending a blank parameter.
     */
    private String m_idfa = "";
    private String m_androidId = "";

    /**
     * Built in onCreate. purchase and updateFvSession call it, so onCreate must run before any
     * purchase or login result arrives.
     */
    private BillingProcessor m_billingProcessor = null;

    private static FBController fbController = FBController.getInstance();

    protected FVPlatform() {
    }

    public static FVPlatform getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and the inner
        // check stops two threads that both saw null from creating two instances.
        if (_instance == null) {
            synchronized (FVPlatform.class) {
                if (_instance == null) {
                    _instance = new FVPlatform();
                }
            }
        }
        return _instance;
    }

    /**
     * create ZENTAREN
     *
     * @param activity
     * @param bundle
     */
    public void onCreate(Activity activity, Bundle bundle) {
        // The order matters: the Facebook controller gets the activity first, then the saved
        // session is restored, and only then is the billing processor created with the handler
        // that answers purchases.
        Log.d(TAG, "onCreate...");

        this.m_activity = activity;
        fbController.onCreate(activity, bundle);

        // 加载firevale会话
        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
        // The key is the one updateFvSession and onResume write under, so this reads back the
        // session saved by the last login or logout; an absent entry yields the default and skips
        // the restore.
        String jsonString = sp.getString(FVSession.getActiveSessionKey(), "");
        Log.d(TAG, "saved fvsession: " + jsonString);
        if (!jsonString.isEmpty()) {
            Log.d(TAG, "load fvsession from shared preferences..." + jsonString);
            try {
                // A corrupt saved entry throws here and is only printed, leaving FVSession's
                // active session as it was before this call.
                JSONObject json = new JSONObject(jsonString);
                FVSession session = FVSession.createSessionFromJsonObject(json);
                // The restored session becomes active even when it is closed; only an opened one
                // triggers the welcome toast, whose format string takes the login name.
                FVSession.setActiveSession(session);
                if (session.isOpened()) {
                    Log.d(TAG, "fv session is openned");
                    String message = String.format(activity.getString(R.string.welcome_back),
                            session.getUserLoginName());
                    Toast.makeText(m_activity.getApplicationContext(),
                            message,
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The verifier singleton handed in here is the same one initSdk and purchase fill with
        // context, app and order fields. Every handler method except history restore answers
        // through invokePurchaseCallback, so the pending purchase slot is cleared by whichever
        // outcome comes first.
        m_billingProcessor = new BillingProcessor(activity, FVGpSignatureVerifier.getInstance(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String partnerOrderId, String productId, TransactionDetails details) {
                // The success result merges the partner order id, the Google order data from
                // TransactionDetails and price, currency and title from the cached listing for the
                // product.
                JSONObject result = new JSONObject();
                try {
                    result.put("success", true);
                    result.put("cpOrderId", partnerOrderId);
                    result.put("productId", details.productId);
                    result.put("ggplayOrderId", details.orderId);
                    result.put("purchaseTime", details.purchaseTime.toString());
                    SkuDetails sku = m_billingProcessor.getPurchaseListingDetails(productId);
                    result.put("price", sku.priceValue);
                    result.put("currency", sku.currency);
                    result.put("item_name", sku.title);

                    // consume the purchased item right after the purchase
                    m_billingProcessor.consumePurchase(productId);

                    // Sent through invokePurchaseCallback, which posts to the UI thread and then
                    // frees the purchase slot for the next purchase.
                    FVPlatform.getInstance().invokePurchaseCallback(result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "encapsulate json object failed: " + e.getLocalizedMessage());
                }
            }

            @Override
            public void onBillingInitialized() {
                Log.d(TAG, "billing processor, initialized.");
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // errorCode always goes into the result; the message is added only when the
                // billing library supplies a Throwable.
                Log.e(TAG, "purchase failed, errorCode=" + errorCode);
                if( error != null ) {
                	Log.e(TAG, "errorMesage=" + error.getLocalizedMessage());
                }

                JSONObject result = new JSONObject();
                try {
                    result.put("success", false);
                    result.put("errorCode", errorCode);
                    if( error != null ) {
                    	result.put("message", error.getLocalizedMessage());
                    }
                    FVPlatform.getInstance().invokePurchaseCallback(result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "encapsulate json object failed: " + e.getLocalizedMessage());
                }
            }

            // Restored purchase history is not reported to any caller.
            @Override
            public void onPurchaseHistoryRestored() {
            }
        });

    }

    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Routing: the web login request code is handled here; any other result goes to the
        // billing processor first and reaches the Facebook controller only if billing did not take
        // it. isHandled reports the web case or the Facebook controller's answer.
        boolean isHandled = false;

        // request code of the web auth page started by switchAccount
        if (requestCode == 262458) {
            //login result from webpage.
            String jsonResult = data.getExtras().getString("jsonResult");
            Log.d(TAG, "on switch account webview result, resultCode = " + resultCode + ", jsonResult = " + jsonResult);
            try {
                // The web page returns JSON. "native" and "sdk" are optional; a missing one throws
                // inside the inner try and sets nativeLogin to false, so the result is taken as an
                // ordinary login answer. Example: {"success":false,"native":true,"sdk":"facebook"}
                // starts facebookLogin with the pending login callback still parked;
                // {"success":true,...} goes straight to invokeLoginCallback.
                JSONObject json = new JSONObject(jsonResult);
                boolean success = json.getBoolean("success");
                boolean nativeLogin = false;
                String sdkType = "";
                try {
                    nativeLogin = json.getBoolean("native");
                    sdkType = json.getString("sdk");
                } catch (JSONException e) {
                    nativeLogin = false;
                }
                if (!success && nativeLogin && sdkType.equals("facebook")) {
                    // the web page asked for a native facebook login
                    facebookLogin();
                } else {
                    // login result of the web page
                    invokeLoginCallback("login", jsonResult, json);
                }
            } catch (JSONException e) {
                // An unparseable page result is answered with an error and a null object, so
                // updateFvSession leaves the active session unchanged.
                invokeLoginCallback("login", jsonError(e.getLocalizedMessage()), null);
            }
            // Marked handled even when the page result was bad, since the request code belongs to
            // switchAccount.
            isHandled = true;
        } else {
            //check fv billlingprocessor result.
            if (!m_billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
                //check facebook login result
                isHandled = fbController.onActivityResult(requestCode, resultCode, data);
            }
        }
        return isHandled;
    }

    public void onResume() {
        Log.d(TAG, "onResume....");
        fbController.onResume();

        // Only an opened session with sdk "facebook" is checked; backend-only and guest sessions
        // are left alone on resume.
        FVSession session = FVSession.getActiveSession();
        // For a facebook session the profile is refetched on every resume. A null profile is taken
        // as a facebook logout: the session is closed and saved closed, and the logout listener,
        // if set, is told.
        if (session.isOpened()) {
            String sdk = session.getSdk();
            if (sdk != null && sdk.equals("facebook")) {
                fbController.fetchUserDetails(true, new FBController.FetchMyProfileCallback() {
                    @Override
                    public void onComplete(GraphUser me) {
                        if (me == null) {
                            Log.e(TAG, "get my profile failed, update prilarel session....");
                            //the user is already logged out of facebook;
                            session.setState(FVSessionState.CLOSED);
                            SharedPreferences.Editor editor = m_activity.getPreferences(Context.MODE_PRIVATE).edit();
                            // the active session, which is a newer one if a login came in meanwhile
                            editor.putString(FVSession.getActiveSessionKey(), FVSession.getActiveSession().toJsonObject().toString());
                            editor.commit();
                            // With a null result updateFvSession only reloads owned purchases from
                            // Google; the closed session saved above stays active.
                            FVPlatform.getInstance().updateFvSession(null);

                            if( m_logoutCallback  != null ) {
                            	m_logoutCallback.onLogout();
                            }
                        }
                    }
                });
            }
        }
    }

    public void onPause() {
        Log.d(TAG, "onPause....");
        // Lifecycle calls are forwarded unchanged so the Facebook controller sees the same
        // activity states as the host.
        fbController.onPause();
    }

    public void onSaveInstanceState(Bundle bundle) {
        fbController.onSaveInstanceState(bundle);
    }

    public void onDestroy() {
        fbController.onDestroy();
        // Guarded because the processor exists only after onCreate.
        if (m_billingProcessor != null) {
            m_billingProcessor.release();
        }
    }

    /**
     * is fv session available.
     * Note: fv session is different from the facebook session.
     *
     * @return
     */
    public boolean isLoggedIn() {
        // No active session counts as logged out; otherwise the session's own opened state
        // decides.
        FVSession session = FVSession.getActiveSession();
        boolean result = false;
        if (session != null) {
            result = session.isOpened();
        }
        Log.d(TAG, "isLoggedIn: " + result);
        return result;
    }

    public boolean isFacebookLoggedIn() {
        return fbController.isLoggedIn();
    }

    /**
     * is current user a guest user.
     *
     * @return
     */
    public boolean isGuest() {
        FVSession session = FVSession.getActiveSession();
        // Defaults to true, so a missing session reads as a guest, the opposite default from
        // isLoggedIn.
        boolean result = true;
        if (session != null) {
            result = session.isGuest();
        }
        return result;
    }

    /**
     * get the current user's session. if not login, will return
     * guest session, use session.isOpened to check if session is
     * valid.
     *
     * @return the session of current fv user.
     */
    public String getFVSession() {
        // Returns the active session's JSON even when it is closed, so callers must inspect its
        // state rather than the presence of a result.
        FVSession session = FVSession.getActiveSession();
        return session.toJsonObject().toString();
    }

    public String sessionSDK() {
        FVSession session = FVSession.getActiveSession();
        // Empty when there is no session or the session has no sdk, so callers never receive null.
        String result = "";
        if (session != null && session.getSdk() != null) {
            result = session.getSdk();
        }
        return result;
    }
    
    /**
     * initialize the sdk, login/purchase depend on this method.
     *
     * @param activity
     * @param appId
     * @param location
     * @param logoutCallback
     */
    public void initSdk(Activity activity, String appId, String location, LogoutListener logoutCallback) {
        // Must run before any login, purchase or URL-building call: every backend URL reads these
        // fields and the signature verifier gets its base settings at the end of this method.
        m_appId = appId;
        m_location = location;
        m_activity = activity;
        m_logoutCallback = logoutCallback;

        Utils.logKeyHash(activity);

        FVConfig.init(activity);

        // The location picks the config bundle that supplies the backend base URL and the language
        // sent with every request.
        Bundle config = FVConfig.getConfig(location);
        m_baseUrl = config.getString("baseUrl");
        m_lang = config.getString("lang");

        try {
            // getAdvertisingIdInfo blocks and throws IllegalStateException when called on the main
            // thread. Each of the four catches clears the advertising id but still reads
            // ANDROID_ID, so requests then carry android_id without idfa.
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient
                    .getAdvertisingIdInfo(activity.getApplicationContext());
            m_idfa = idInfo.getId();
            m_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (IllegalStateException e) {
            m_idfa = "";
            m_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (GooglePlayServicesRepairableException e) {
            m_idfa = "";
            m_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (IOException e) {
            m_idfa = "";
            m_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (GooglePlayServicesNotAvailableException e) {
            m_idfa = "";
            m_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker. Example: manufacturer "HTC" and model "HTC One" give "HTC
        // One", while "LGE" and "Nexus 5" give "LGE|Nexus 5". The prefix test is case-sensitive.
        if (model.startsWith(manufacturer)) {
            m_deviceModel = model;
        } else {
            m_deviceModel = manufacturer + "|" + model;
        }

        // The zone id, for example "Europe/London", is sent as the timezone parameter.
        m_tzName = TimeZone.getDefault().getID();

        // Only the fixed settings are set here; purchase adds the per-order fields before each
        // purchase.
        FVGpSignatureVerifier verifier = FVGpSignatureVerifier.getInstance();
        verifier.setContext(activity);
        verifier.setBaseUrl(m_baseUrl);
        verifier.setAppId(appId);
        verifier.setLocation(location);

        Log.d(TAG, "idfa=" + m_idfa + ", androidId=" + m_androidId);
    }

    public void login(final CallbackListener callback) {
        Log.d(TAG, "login ...");

        // The slot check is repeated in every login entry point; a refused call is answered at
        // once through its own callback and does not touch the pending one.
        if (callback != null) {
            if (m_loginCallback != null) {
                Log.e(TAG, "can't calling login until last login process finished");
                callback.onComplete(jsonError("can't calling login multiple times."));
                return;
            }

            m_loginCallback = callback;
        }

        // Opened sessions backed by this backend refresh their token; Facebook-backed ones refresh
        // only while the Facebook login is still alive and otherwise log into Facebook again; any
        // other sdk, or no opened session, opens the web login page.
        FVSession session = FVSession.getActiveSession();
        if (session.isOpened()) {
            Log.d(TAG, "update token for sdk = " + session.getSdk());
            if (session.getSdk().equals("prilarel")) {
                updateFVToken(session);
            } else if (session.getSdk().equals("facebook")) {
                if (fbController.isLoggedIn()) {
                    updateFVToken(session);
                } else {
                    facebookLogin();
                }
            } else {
                Log.e(TAG, "unknown session sdk: " + session.getSdk() + ", calling switchAccount...");
                // Called with null so the callback parked above stays pending and is answered when
                // the web page returns.
                switchAccount(null);
            }
        } else {
            switchAccount(null);
        }
    }

    /**
     * switch account with webview user interface, this method is also called
     * internally by login to display the switch account user
     * interface.
     *
     * @param callback
     */
    public void switchAccount(final CallbackListener callback) {
        Log.d(TAG, "switch account ...");

        // When login calls in with null, the slot set by login is kept and answered from
        // onActivityResult.
        if (callback != null) {
            if (m_loginCallback != null) {
                Log.e(TAG, "can't calling login until last login process finished");
                callback.onComplete(jsonError("can't calling login multiple times."));
                return;
            }

            m_loginCallback = callback;
        }

        Intent intent = new Intent(m_activity, WebviewActivity.class);
        Bundle param = new Bundle();
        param.putString("url", getAuthUrl());
        intent.putExtras(param);
        // This request code must equal the one onActivityResult checks, or the page's result would
        // fall through to billing and Facebook.
        m_activity.startActivityForResult(intent, 262458);
    }

    public void guestLogin(final CallbackListener callback) {
        Log.d(TAG, "guest login...");

        if (callback != null) {
            if (m_loginCallback != null) {
                Log.e(TAG, "can't calling login until last login process finished");
                callback.onComplete(jsonError("can't calling login multiple times."));
                return;
            }

            m_loginCallback = callback;
        }

        String url = getGuestLoginUrl();
        // URL encoding is turned off because Uri.Builder in getGuestLoginUrl already encodes every
        // query parameter; encoding twice would alter the values.
        AsyncHttpClient fvhttp = new AsyncHttpClient();
        fvhttp.setURLEncodingEnabled(false);
        fvhttp.get(url, new TextHttpResponseHandler("utf-8") {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Log.d(TAG, "guest login failed, statusCode=" + statusCode + ", error=" +
                        throwable.getLocalizedMessage() + ", response=" + responseString);
                // A transport failure sends an error with no parsed object, so the current session
                // stays active.
                invokeLoginCallback("login", jsonError("guest login failed, status="
                        + statusCode + ", response=" + responseString), null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Log.d(TAG, "guest login success, statusCode=" + statusCode + ", response=" + responseString);
                try {
                    // The raw text is passed to the caller, and the parsed copy lets
                    // updateFvSession replace the session when "success" is true.
                    JSONObject result = new JSONObject(responseString);
                    invokeLoginCallback("login", responseString, result);
                } catch (JSONException e) {
                    Log.e(TAG, "guest login, response is not valid json: " + responseString);
                    invokeLoginCallback("login", jsonError("json exception encountered: "
                            + e.getLocalizedMessage()), null);
                }
            }
        });
    }

    public void purchase(String productId, String partnerOrderId, final CallbackListener callback) {
        FVSession session = FVSession.getActiveSession();
        // Without an opened session the user gets a toast and the callback receives "not login";
        // nothing is sent to billing.
        if (session.isOpened()) {
            //check the availablity of current product ID
            SkuDetails detail = m_billingProcessor.getPurchaseListingDetails(productId);
            // Only in-app listings are accepted: a product found solely among subscriptions is
            // still refused as an invalid product id, and the subscription lookup only affects
            // logging.
            if (detail == null) {
                if (m_billingProcessor.getSubscriptionListingDetails(productId) == null) {
                    Log.e(TAG, "get goods detail for " + productId + " failed.");
                }

                Log.e(TAG, "get goods detail for " + productId + " failed.");
                callback.onComplete(jsonError("invalid product id"));
                return;
            }

            if (m_billingProcessor != null) {
                if (callback != null) {
                    // One purchase at a time: the slot stays set until the purchase handler or the
                    // false-return branch below delivers an answer.
                    if (m_purchaseCallback != null) {
                        Log.e(TAG, "can't calling purchase until last purcase process finished");
                        callback.onComplete(jsonError("can't calling login multiple times."));
                        return;
                    }
                    m_purchaseCallback = callback;

                    // Order, user and listing data go to the verifier singleton that the billing
                    // processor received in onCreate, so it holds them before the purchase starts.
                    FVGpSignatureVerifier verifier = FVGpSignatureVerifier.getInstance();
                    verifier.setCpOrderId(partnerOrderId);
                    verifier.setUserId(session.getUserId());
                    verifier.setPrice(detail.priceValue);
                    verifier.setCurrencyCode(detail.currency);
                    verifier.setProductName(detail.title);
                }

                // A false return is answered at once and frees the slot; on true nothing is
                // delivered here, and the handler from onCreate reports the outcome.
                if (!m_billingProcessor.purchase(partnerOrderId, productId)) {
                    Log.e(TAG, "billing processor return false due to purchase call, productId=" + productId);
                    invokePurchaseCallback(jsonError("billing processor return false"));
                } else {
                    Log.i(TAG, "purchase product:" + productId + " successfully complete");
                }
            } else {
                Log.e(TAG, "can't perform purchase action, billing processor is not initialized.");
                callback.onComplete(jsonError("billing processor is not initialized"));
            }
        } else {
            Log.e(TAG, "can't perform purchase action, not loginned.");
            String toastMessasge = m_activity.getString(R.string.nosession_purchase_warning);
            Toast.makeText(m_activity.getApplicationContext(),
                    toastMessasge,
                    Toast.LENGTH_LONG).show();

            callback.onComplete(jsonError("not login"));
        }
    }

    public void bindFacebookAccount(final CallbackListener callback) {
        Log.d(TAG, "bind facebook account ...");

        if (callback != null) {
            if (m_loginCallback != null) {
                Log.e(TAG, "can't calling login until last login process finished");
                callback.onComplete(jsonError("can't calling login multiple times."));
                return;
            }

            m_loginCallback = callback;
        }

        // An account already backed by Facebook is answered directly with its session JSON plus
        // success; since nothing changes, updateFvSession is skipped. Otherwise the Facebook login
        // path binds the account and answers through invokeLoginCallback.
        if (FVSession.getActiveSession().getSdk().equals("facebook")) {
            //already in facebook mode.
            JSONObject result = FVSession.getActiveSession().toJsonObject();
            try {
                result.put("success", true);
            } catch (JSONException e) {
                Log.e(TAG, "construct json result failed" + e.getLocalizedMessage());
            }

            if (callback != null) {
                // The slot is freed before the callback runs, so the callback may start another
                // login.
                m_loginCallback = null;
                callback.onComplete(result.toString());
            }
        } else {
            facebookLogin();
        }
    }

    private void invokeConnectCallback(final String jsonResult) {
        Log.d(TAG, "invokeConnectCallback: " + jsonResult);
        if (m_activity != null) {
            // The slot is read and cleared inside the posted runnable, so the callback runs on the
            // UI thread and its slot is freed in the same step.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (m_connectCallback != null) {
                        m_connectCallback.onComplete(jsonResult);
                        m_connectCallback = null;
                    }
                }
            });
        } else {
            Log.e(TAG, "can't invoke connect callback, not initialized");
        }
    }

    /**
     * connect the current user to facebook, logging into facebook
     * if not logged in yet.
     *
     * @param callback callback receiving {"success": true/false} as the result
     *                 of the facebook connection.
     */
    public void connectFacebook(final CallbackListener callback) {
        Log.d(TAG, "connect facebook account ...");

        // Uses its own m_connectCallback flag, so a connect can run while a login is pending. The
        // result carries only success; no prilarel session is created or changed.
        if (callback != null) {
            if (m_connectCallback != null) {
                Log.e(TAG, "can't fire connect until last connect process finished");
                callback.onComplete(jsonError("can't calling connect multiple times."));
                return;
            }

            m_connectCallback = callback;
        }

        // An existing Facebook login answers success at once without opening any Facebook UI.
        if (fbController.isLoggedIn()) {
            invokeConnectCallback("{\"success\": true}");
        } else {
            fbController.login(fb_permissions, new FBController.LoginCallback() {
                @Override
                public void onComplete(boolean isLoggedIn, String fbAccessToken) {
                    //bind the facebook results to the callback.
                    invokeConnectCallback("{\"success\":" + isLoggedIn + "}");
                }
            });
        }
    }

    /* 调用facebook的登入流程 */
    private void facebookLogin() {
        Log.d(TAG, "facebook login...");
        // A successful facebook login is then bound to a prilarel account on the server. Only that
        // bind result, or a facebook failure, answers the pending login callback.
        fbController.login(fb_permissions, new FBController.LoginCallback() {
            @Override
            public void onComplete(boolean isLoggedIn, String fbAccessToken) {
                if (isLoggedIn) {
                    // The token goes to the backend; the pending login callback waits for
                    // bindFacebookLogin's answer.
                    bindFacebookLogin(fbAccessToken);
                } else {
                    // "facebook_login" is handled exactly like "login" in invokeLoginCallback.
                    invokeLoginCallback("facebook_login",
                            jsonError("facebook aurhorization failed"), null);
                }
            }
        });
    }

    /**
     * fetch my facebook profile with callback.
     *
     * @param reFetch  turn on the force resuest
     * @param callback call back result key/values.
     */
    public void fetchMyFacebookProfile(boolean reFetch, final CallbackListener callback) {
        Log.d(TAG, "fetch my facebook profile ....");
        // The callback is invoked without a null check, so callers must pass one. The result is
        // the profile's JSON with "success" added, or an error when no profile came back.
        fbController.fetchUserDetails(reFetch, new FBController.FetchMyProfileCallback() {
            @Override
            public void onComplete(GraphUser me) {
                if (me == null) {
                    callback.onComplete(jsonError("get facebook profile failed"));
                } else {
                    //success
                    JSONObject result = me.getInnerJSONObject();
                    try {
                        result.put("success", true);
                        callback.onComplete(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onComplete(jsonError("edit jsonResult failed: " + e.getLocalizedMessage()));
                    }
                }
            }
        });
    }

    /**
     * fetch my facebook friends with callback.
     *
     * @param reFetch  turn on the force resuest
     * @param callback call back result key/values.
     */
    public void fetchMyFacebookFriends(boolean reFetch, final CallbackListener callback) {
        Log.d(TAG, "fetch my facebook friends ....");
        fbController.fetchMyFriends(reFetch, new FBController.FetchMyFriendsCallback() {
            @Override
            public void onComplete(JSONArray friends) {
                if (friends == null) {
                    Log.d(TAG, "fetch my facebook friends failed..");
                    callback.onComplete(jsonError("get facebook friends failed."));
                } else {
                    Log.d(TAG, "fetch my facebook friends success");
                    JSONObject result = new JSONObject();
                    try {
                        result.put("success", true);
                        result.put("data", friends);
                        callback.onComplete(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onComplete(jsonError("edit jsonResult failed: " + e.getLocalizedMessage()));
                    }
                }
            }
        });
    }

    /**
     * fetch facebook invitable friends.
     *
     * @param reFetch  turn on the force resuest
     * @param callback call back result key/values.
     */
    public void fetchFacebookInvitableFriends(boolean reFetch, final CallbackListener callback) {
        Log.d(TAG, "fetch facebook invitable friends ....");
        fbController.fetchInvitableFriends(reFetch, new FBController.FetchInvitableFriendsCallback() {
            @Override
            public void onComplete(JSONArray invitableFriends) {
                if (invitableFriends == null) {
                    Log.d(TAG, "fetch facebook invitable friends failed..");
                    callback.onComplete(jsonError("get facebook invitable friends failed."));
                } else {
                    Log.d(TAG, "fetch facebook invitable friends success");
                    JSONObject result = new JSONObject();
                    try {
                        result.put("success", true);
                        result.put("data", invitableFriends);
                        callback.onComplete(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onComplete(jsonError("edit jsonResult failed: " + e.getLocalizedMessage()));
                    }
                }
            }
        });
    }


    /**
     * send request to facebook user
     *
     * @param params   parameters of fb request.
     * @param callback callback of request.
     */
    public void sendFacebookRequest(Bundle params, final CallbackListener callback) {
        Log.d(TAG, "send facebook request ...");
        fbController.sendRequest(params, new FBController.SocialCallCallback() {
            @Override
            public void onComplete(boolean success, Bundle values) {
                // Only the success flag reaches the caller, and the values bundle is dropped;
                // toString(4) indents the JSON by four spaces.
                JSONObject result = new JSONObject();
                try {
                    //TODO: make error code better
                    result.put("success", success);
                    callback.onComplete(result.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onComplete(jsonError("edit jsonResult failed: " + e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * publish a feed on current user's wall.
     *
     * @param description  description of the wall post.
     * @param linkUrl      url for description and web view.
     * @param pictureUrl   image of description and web view.
     * @param name         name/title of the description.
     * @param caption      caption of description.
     * @param callback     callback dealing with ui result.
     */
    public void publishFacebookFeed(String description, String linkUrl,
                                String pictureUrl, String name, String caption, final CallbackListener callback) {
        Log.d(TAG, "publish facebook feed ...");
        fbController.publishFeed(description, linkUrl, pictureUrl, name, caption, new FBController.SocialCallCallback() {
            @Override
            public void onComplete(boolean success, Bundle values) {
                // Like sendFacebookRequest, only the success flag is returned.
                JSONObject result = new JSONObject();
                try {
                    //TODO: make error code better
                    result.put("success", success);
                    callback.onComplete(result.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onComplete(jsonError("edit jsonResult failed: " + e.getLocalizedMessage()));
                }
            }
        });
    }

    public void sendFacebookAchievement(String achievement, final CallbackListener callback) {
        Log.d(TAG, "send facebook achievement ...");
        fbController.sendAchievement(achievement, new FBController.SocialCallCallback() {
            @Override
            public void onComplete(boolean success, Bundle values) {
                Log.d(TAG, "send facebook achievement result: " + success);
                // The returned values are only logged; the caller gets the success flag alone.
                if (values != null) {
                    Log.d(TAG, "send facebook achievement result values: " + values.toString());
                }
                JSONObject result = new JSONObject();
                try {
                    result.put("success", success);
                    callback.onComplete(result.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onComplete(jsonError("edit jsonResult failed: " + e.getLocalizedMessage()));
                }
            }
        });
    }

    private void bindFacebookLogin(String accessToken) {
        // Backend failures close the Facebook session so that a Facebook login stays open only
        // alongside a successful bind.
        String url = getBindFbUrl(accessToken);
        AsyncHttpClient fvhttp = new AsyncHttpClient();
        fvhttp.setURLEncodingEnabled(false);
        fvhttp.get(url, new TextHttpResponseHandler("utf-8") {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Log.d(TAG, "bind facebook failed, statusCode=" + statusCode + ", error=" +
                        throwable.getLocalizedMessage() + ", responseString=" + responseString);
                //facebook login failed.
                fbController.closeFBSession();
                invokeLoginCallback("facebook_login",
                        jsonError("bind http return error: " + " httpStatus=" +
                                statusCode + ", error=" + throwable.getLocalizedMessage()), null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Log.d(TAG, "bind facebook token, statusCode=" + statusCode + ", responseString=" + responseString);
                try {
                    JSONObject result = new JSONObject(responseString);
                    // The response is posted before "success" is read. When the key is missing,
                    // getBoolean throws, the catch closes Facebook and posts an error, and that
                    // second runnable finds the slot already cleared by the first and is dropped.
                    invokeLoginCallback("facebook_login", responseString, result);
                    boolean success = result.getBoolean("success");
                    // A well-formed refusal from the backend still reaches the caller, but the
                    // Facebook login is closed.
                    if (!success) {
                        fbController.closeFBSession();
                    }
                } catch (JSONException e) {
                    //facebook login failed.
                    fbController.closeFBSession();
                    invokeLoginCallback("facebook_login",
                            jsonError("bind_token response is not a valid json: " + e.getLocalizedMessage()), null);
                }
            }
        });

    }

    /**
     * Refreshes the stored session on the backend; any failure opens the web login page, leaving
     * the pending login callback to be answered from there.
     */
    private void updateFVToken(FVSession session) {
        Log.d(TAG, "update prilarel session token");
        String url = getUpdateTokenUrl(session);
        AsyncHttpClient fvhttp = new AsyncHttpClient();
        fvhttp.setURLEncodingEnabled(false);
        fvhttp.get(url, new TextHttpResponseHandler("utf-8") {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Log.d(TAG, "bind facebook failed, statusCode=" + statusCode + ", error=" +
                        throwable.getLocalizedMessage() + ", responseString=" + responseString);
                invokeSwitchAccount();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Log.d(TAG, "update prilarel token, statusCode=" + statusCode + ", responseString=" + responseString);
                try {
                    JSONObject result = new JSONObject(responseString);
                    // A parsed answer, success or not, goes to the caller, and a true "success"
                    // replaces the session.
                    invokeLoginCallback("login", responseString, result);
                } catch (JSONException e) {
                    Log.e(TAG, "update token response is not a valid json: " + e.getLocalizedMessage());
                    invokeSwitchAccount();
                }
            }

            // Posted through the singleton's activity so the web page is started on the UI thread.
            private void invokeSwitchAccount() {
                FVPlatform.getInstance().m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FVPlatform.getInstance().switchAccount(null);
                    }
                });
            }
        });
    }

    private String getBindFbUrl(String fbAccessToken) {
        // path() replaces any path in the base URL; only its scheme and host are kept, and each
        // appended parameter is encoded by Uri.Builder.
        Uri.Builder b = Uri.parse(m_baseUrl).buildUpon();
        b.path("/auth/bind_token");
        b.appendQueryParameter("lang", m_lang);
        b.appendQueryParameter("client_id", m_appId);
        b.appendQueryParameter("platform", "android");
        b.appendQueryParameter("response_type", "token");
        b.appendQueryParameter("location", m_location);
        b.appendQueryParameter("sdk", "facebook");
        b.appendQueryParameter("fb_access_token", fbAccessToken);
        b.appendQueryParameter("timezone", m_tzName);
        b.appendQueryParameter("device_model", m_deviceModel);
        // fbid is left out when the profile request of the facebook login failed.
        if (fbController.getCurrentFBUser() != null) {
            b.appendQueryParameter("fbid", fbController.getCurrentFBUser().getId());
        }

        FVSession fvSession = FVSession.getActiveSession();
        // A guest or closed session sends no user_id, so only a real opened account is named to
        // the backend.
        if (fvSession.isOpened() && !fvSession.isGuest()) {
            b.appendQueryParameter("user_id", fvSession.getUserId());
        }

        if (m_idfa != null && !m_idfa.isEmpty()) {
            b.appendQueryParameter("idfa", m_idfa);
        }
        if (m_androidId != null && !m_androidId.isEmpty()) {
            b.appendQueryParameter("android_id", m_androidId);
        }

        return b.build().toString();
    }

    private String getUpdateTokenUrl(FVSession session) {
        Uri.Builder b = Uri.parse(m_baseUrl).buildUpon();
        b.path("/auth/update_token");
        b.appendQueryParameter("lang", m_lang);
        b.appendQueryParameter("client_id", m_appId);
        b.appendQueryParameter("platform", "android");
        // The refresh is keyed on the stored prilarel user id and access token, not on a facebook
        // token.
        b.appendQueryParameter("user_id", session.getUserId());
        b.appendQueryParameter("access_token", session.getAccessToken());
        b.appendQueryParameter("timezone", m_tzName);
        b.appendQueryParameter("device_model", m_deviceModel);

        if (m_idfa != null && !m_idfa.isEmpty()) {
            b.appendQueryParameter("idfa", m_idfa);
        }
        if (m_androidId != null && !m_androidId.isEmpty()) {
            b.appendQueryParameter("android_id", m_androidId);
        }

        return b.build().toString();
    }

    private String getAuthUrl() {
        Uri.Builder b = Uri.parse(m_baseUrl).buildUpon();
        // Carries no user or token; the web page at this path handles the authentication itself.
        b.path("/auth/authorization_token");
        b.appendQueryParameter("lang", m_lang);
        b.appendQueryParameter("client_id", m_appId);
        b.appendQueryParameter("platform", "android");
        b.appendQueryParameter("response_type", "token");
        b.appendQueryParameter("location", m_location);
        b.appendQueryParameter("timezone", m_tzName);
        b.appendQueryParameter("device_model", m_deviceModel);

        if (m_idfa != null && !m_idfa.isEmpty()) {
            b.appendQueryParameter("idfa", m_idfa);
        }
        if (m_androidId != null && !m_androidId.isEmpty()) {
            b.appendQueryParameter("android_id", m_androidId);
        }

        return b.build().toString();
    }

    private String getGuestLoginUrl() {
        Uri.Builder b = Uri.parse(m_baseUrl).buildUpon();
        // Same parameter set as getAuthUrl, only the path differs.
        b.path("/auth/guest_token");
        b.appendQueryParameter("lang", m_lang);
        b.appendQueryParameter("client_id", m_appId);
        b.appendQueryParameter("platform", "android");
        b.appendQueryParameter("response_type", "token");
        b.appendQueryParameter("location", m_location);
        b.appendQueryParameter("timezone", m_tzName);
        b.appendQueryParameter("device_model", m_deviceModel);

        if (m_idfa != null && !m_idfa.isEmpty()) {
            b.appendQueryParameter("idfa", m_idfa);
        }
        if (m_androidId != null && !m_androidId.isEmpty()) {
            b.appendQueryParameter("android_id", m_androidId);
        }
        return b.build().toString();
    }

    private String jsonError(String message) {
        // Example: jsonError("not login") gives {"success":false,"message":"not login"}. The catch
        // only logs, and whatever was put before a failure is still returned.
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "construct json result failed" + e.getLocalizedMessage());
        }
        return result.toString();
    }

    private void invokeLoginCallback(final String loginType, final String jsonResult, final JSONObject result) {
        Log.d(TAG, "invokeLoginCallback: " + jsonResult);
        if (m_activity != null) {
            // Runs on the UI thread. The session is replaced before the caller's callback, so
            // getFVSession inside it already returns the new session. With the slot empty, nothing
            // runs, not even the session update.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Only these two types act, and both act the same way; any other type string
                    // is ignored.
                    if (loginType.equals("login")) {
                        if (m_loginCallback != null) {
                            updateFvSession(result);
                            m_loginCallback.onComplete(jsonResult);
                            m_loginCallback = null;
                        }
                    } else if (loginType.equals("facebook_login")) {
                        if (m_loginCallback != null) {
                            updateFvSession(result);
                            m_loginCallback.onComplete(jsonResult);
                            m_loginCallback = null;
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, "can't invoke login callback, not initialized");
        }
    }

    private void invokePurchaseCallback(final String jsonResult) {
        if (m_activity != null) {
            // The slot is read inside the runnable, so an answer that arrives after the slot is
            // cleared is dropped.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (m_purchaseCallback != null) {
                        m_purchaseCallback.onComplete(jsonResult);
                        m_purchaseCallback = null;
                    }
                }
            });
        } else {
            Log.e(TAG, "can't invoke purchase callback, not initialized");
        }
    }

    /**
     * Owned purchases are reloaded on every call, including a null result. A null or unsuccessful
     * result leaves the active session alone.
     */
    private void updateFvSession(JSONObject result) {

        // reload the owned purchases from google
        m_billingProcessor.loadOwnedPurchasesFromGoogle();

        if (result != null) {
            try {
                if (result.getBoolean("success")) {
                    // Every field is required: a success response lacking, for example, "bindings"
                    // throws JSONException, which is only printed, so the previous session stays
                    // active and unsaved.
                    String _userId = result.getString("user_id");
                    String _nickName = result.getString("nick_name");
                    String _userEmail = result.getString("user_email");
                    String _accessToken = result.getString("access_token");
                    long _expiresAt = result.getLong("expires_at");
                    boolean _isGuest = result.getBoolean("is_guest");
                    String _sdk = result.getString("sdk");
                    String _binding = result.getString("bindings");

                    FVSession session = new FVSession(_userId, _accessToken,
                            _expiresAt, _nickName, _userEmail, _isGuest,
                            FVSessionState.OPENED, _sdk, _binding);

                    FVSession oldSession = FVSession.getActiveSession();
                    // Example: an opened session for user "A" with Facebook logged in, then a
                    // backend or guest login for user "B", logs out of Facebook. The same user id,
                    // or an sdk of "facebook", keeps the Facebook login.
                    if (!_sdk.equals("facebook")
                            && oldSession != null && oldSession.isOpened()
                            && fbController.isLoggedIn()
                            && !oldSession.getUserId().equals(session.getUserId())) {
                        // switched to another, non-facebook account while facebook is
                        // still logged in: log out of facebook.
                        fbController.logout();
                    }

                    // Made active before it is saved, so readers in this process see the new
                    // session even if the write below fails.
                    FVSession.setActiveSession(session);

                    Log.d(TAG, "save fvsession to shared preferences....");
                    SharedPreferences settings = m_activity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Written under the key onCreate reads, so the next launch restores this
                    // session; commit writes synchronously.
                    editor.putString(FVSession.getActiveSessionKey(), session.toJsonObject().toString());
                    editor.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
