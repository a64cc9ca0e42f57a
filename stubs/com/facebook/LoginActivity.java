/*
 * Stand-in for the Facebook login screen: it lists the asked permissions and answers RESULT_OK
 * when the user logs in, RESULT_CANCELED when the user cancels. An answer may list the permissions
 * the user declined under EXTRA_DECLINED_PERMISSIONS.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginActivity extends Activity {
	static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
	public static final String EXTRA_DECLINED_PERMISSIONS = "com.facebook.declined_permissions";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView asked = new TextView(this);
		asked.setText("Facebook: " + getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
		layout.addView(asked);
		layout.addView(answer("Log in", RESULT_OK));
		layout.addView(answer("Cancel", RESULT_CANCELED));
		setContentView(layout);
	}

	private Button answer(String label, final int resultCode) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(resultCode);
				finish();
			}
		});
		return button;
	}
}
