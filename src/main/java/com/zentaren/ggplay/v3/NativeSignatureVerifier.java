/*
 * Checks a purchase signature against a Base64 public key off the main thread. verifyPurchase
 * packs the key, signed data and signature into a Bundle, and VerifyTask checks them in the
 * background through Security, then hands the boolean to the callback on the UI thread.
 */
package com.zentaren.ggplay.v3;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.security.PublicKey;

public class NativeSignatureVerifier implements SignatureVerifier {
	private static final String TAG = "NativeSignatureVerifier";
	
	private String base64PublicKey;

	public NativeSignatureVerifier(String base64PublicKey) {
		this.base64PublicKey = base64PublicKey;
	}

	@Override
	public void verifyPurchase(String cpOrderId, String signedData, String signature, Callback callback) {
		Bundle params = new Bundle();
		params.putString("key", this.base64PublicKey);
		params.putString("data", signedData);
		params.putString("sign", signature);

		VerifyTask task = new VerifyTask(callback);
		// AsyncTask.execute must be called from the main thread, and onPostExecute later runs
		// there too.
		task.execute(new Bundle[] { params });
	}

	private class VerifyTask extends AsyncTask<Bundle, Integer, Boolean>
	{
		private SignatureVerifier.Callback _callback = null;
		
		VerifyTask(SignatureVerifier.Callback callback)
		{
			this._callback = callback;
		}
		
		    @Override
		    protected Boolean doInBackground(Bundle... params)
		    {
			// Stays false when no bundle arrives or any field is empty, so missing input reports
			// false.
			Boolean result = false;
			if (params != null && params.length > 0) {
			    Bundle mBundle = params[0];
					String key = mBundle.getString("key");

					String data = mBundle.getString("data");
					String sign = mBundle.getString("sign");
					// do minimal quality check on incoming data
					if (TextUtils.isEmpty(data) || TextUtils.isEmpty(key) || TextUtils.isEmpty(sign)) {
						Log.e(TAG, "Purchase verification failed: missing data.");
						result = false;
					} 
					else {
					    // Reads the outer field directly; it holds the same value as key, which
					    // was just checked.
					    PublicKey publicKey = Security.generatePublicKey(base64PublicKey);
					    result = Security.verify(publicKey, data, sign);
					}
			}
			
			return result;
		    }
		    
		    @Override
		    protected void onPostExecute(Boolean result)
		    {
			// With no callback, the result is computed and then dropped.
			if (this._callback != null)
			{
		    	Log.d(TAG, "invoke verify callback function, result: " + result);
				this._callback.onComplete(result);
			}       
		    }
	}
}
