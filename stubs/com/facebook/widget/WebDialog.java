/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog: a Dialog that lists its action and
 * parameters. Shown, it completes as the user sending it, with a new "request" id (apprequests) or
 * "post_id" (feed); cancelled first, it completes with a FacebookException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final String action;
	private final OnCompleteListener listener;
	private boolean completed = false;

	private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.listener = listener;
		setTitle(action);
		TextView text = new TextView(context);
		text.setId(android.R.id.text1);
		StringBuilder lines = new StringBuilder();
		for (String key : parameters.keySet()) {
			lines.append(key).append(": ").append(parameters.get(key)).append('\n');
		}
		text.setText(lines);
		setContentView(text);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookException("user cancelled the dialog"));
			}
		});
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString(action.equals("feed") ? "post_id" : "request", UUID.randomUUID().toString());
				complete(values, null);
				dismiss();
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		if (!completed) {
			completed = true;
			listener.onComplete(values, error);
		}
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}
}
