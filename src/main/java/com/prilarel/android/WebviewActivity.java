package com.prilarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the account page at the intent's "url". The page hands its result JSON to the JavaScript
 * interface "fvsdk" (fvsdk.onResult(json)); the activity then finishes with RESULT_OK and the
 * JSON in the extra "jsonResult". Backing out finishes with {"success": false, "message": ...}.
 */
public class WebviewActivity extends Activity {
	public static final String JS_INTERFACE = "fvsdk";

	private boolean m_finished = false;

	public class JsInterface {
		@JavascriptInterface
		public void onResult(final String jsonResult) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finishWithResult(jsonResult);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fv_webview);
		WebView webview = findViewById(R.id.fv_webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		webview.addJavascriptInterface(new JsInterface(), JS_INTERFACE);
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
			result.put("message", "user closed the account page");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finishWithResult(result.toString());
	}

	private void finishWithResult(String jsonResult) {
		if (!m_finished) {
			m_finished = true;
			Intent data = new Intent();
			data.putExtra("jsonResult", jsonResult);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
