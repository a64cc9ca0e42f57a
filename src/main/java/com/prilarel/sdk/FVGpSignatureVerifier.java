/*
 * Implements SignatureVerifier by asking a server to check a purchase signature. A single lazily
 * created instance holds the purchase context given through its setters: base URL, app id,
 * location, user, price, currency and product name. verifyPurchase turns that context and its own
 * arguments into a GET URL, sends it with AsyncHttpClient, and reports true only when the JSON
 * reply has "success" set to true. Every result, including early rejection, reaches the callback
 * on the activity's UI thread, so setContext and the other setters must be called before
 * verifyPurchase.
 */
package com.prilarel.sdk;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zentaren.ggplay.v3.SignatureVerifier;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FVGpSignatureVerifier implements SignatureVerifier {
  /**
   * The tag is FVPlatform's canonical name, so this class logs under that name.
   */
  private static final String TAG = FVPlatform.class.getCanonicalName();
  
  protected FVGpSignatureVerifier() {}
  
  private static FVGpSignatureVerifier _instance = null;
  /**
   * Double-checked creation under the FVPlatform class lock; callers share one instance and
   * therefore one set of purchase fields.
   */
  public static FVGpSignatureVerifier getInstance() {
    if (_instance == null) {
      synchronized (FVPlatform.class) {
        if (_instance == null) {
          _instance = new FVGpSignatureVerifier();
        }
      }
    }
    return _instance;
  }

  private Activity m_context;
  private String m_baseUrl;
  private String m_appId;
  private String m_location;
  private String m_userId;
  private String m_cpOrderId;
  private int    m_priceInCent;
  private String m_currencyCode;
  private String m_productName;
  
  public void setContext(Activity context) {
    this.m_context = context;
  }
  
  public String getCpOrderId() { return m_cpOrderId; }
  
  public void setCpOrderId(String cpOrderId) {
    this.m_cpOrderId = cpOrderId;
  }

  public void setBaseUrl(String baseUrl) {
    this.m_baseUrl = baseUrl;
  }
  
  public void setAppId(String appId) {
    this.m_appId = appId;
  }
  
  public void setLocation(String location) {
    this.m_location = location;
  }
  
  public void setUserId(String userId) {
    this.m_userId = userId;
  }
  
  /**
   * Stored as whole cents; rounding absorbs floating error, so 4.99 becomes 499 even if the
   * product is a hair off.
   */
  public void setPrice(double price) {
    this.m_priceInCent = (int)Math.round(price * 100);
  }
  
  public void setCurrencyCode(String currencyCode) {
    this.m_currencyCode = currencyCode;
  }
  
  public void setProductName(String productName) {
    this.m_productName = productName;
  }
  
  @Override
  public void verifyPurchase(String cpOrderId, String signedData, String signature, final Callback callback) {
    // A null or empty argument fails at once with no request sent, and the callback still runs
    // through invokeCallback.
    if(cpOrderId == null || TextUtils.isEmpty(cpOrderId) || 
       signedData == null || TextUtils.isEmpty(signedData) || 
       signature == null || TextUtils.isEmpty(signature)) {
      invokeCallback(callback, false);
      return;
    }
    
    String url = getVerifyUrl(cpOrderId, signedData, signature);
    
    Log.d(TAG, "verify purchase url=" + url);
    
    AsyncHttpClient client = new AsyncHttpClient();
    
    // Uri.Builder already percent-encodes the query, so the client must send the URL unchanged
    // rather than encode it again.
    client.setURLEncodingEnabled(false);
    // Sixty seconds, in milliseconds.
    client.setResponseTimeout(60000);

    client.get(url, new TextHttpResponseHandler("utf-8") {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d(TAG, "verify purchase failed, statusCode = " + statusCode + ", error=" + throwable.getLocalizedMessage() + ", response=" + responseString);
        invokeCallback(callback, false);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.d(TAG, "verify purchase success complete, statusCode=" + statusCode + ", response=" + responseString);
        try {
          JSONObject response = new JSONObject(responseString);
          // getBoolean throws JSONException when "success" is missing or not a boolean, so such
          // replies also end as false.
          if(response.getBoolean("success")) {
            invokeCallback(callback, true);
          }
          else {
            invokeCallback(callback, false);
          }
        }
        catch(JSONException e) {
          Log.e(TAG, "verify purchase failed, response is not valid json: " + responseString);
          invokeCallback(callback, false);
        }
      }
    });
  }

  private void invokeCallback(final Callback callback, final boolean result) {

    // m_context must be set first; the callback runs later on the UI thread, after verifyPurchase
    // has returned.
    m_context.runOnUiThread(new Runnable(){
      @Override
      public void run() {
        callback.onComplete(result);
      }
    });

  }
  
  private String getVerifyUrl(String cpOrderId, String signedData, String signature) {
    Uri.Builder b = Uri.parse(m_baseUrl).buildUpon();
    // Replaces any path in the base URL, keeping its scheme and host.
    b.path("/payment/deliver_ggplay_order");
    
    b.appendQueryParameter("platform", "android");
    
    b.appendQueryParameter("client_id", m_appId);
    b.appendQueryParameter("location" , m_location);
    b.appendQueryParameter("user_id", m_userId);
    b.appendQueryParameter("cp_order_id", cpOrderId);
    b.appendQueryParameter("signature", signature);
    b.appendQueryParameter("signed_data", signedData);
    // Sent as a decimal cent string, for example "499".
    b.appendQueryParameter("price_in_cent", "" + m_priceInCent);
    b.appendQueryParameter("currency_code", m_currencyCode);
    b.appendQueryParameter("goods_name", m_productName);
    
    return b.build().toString();
  }
}
