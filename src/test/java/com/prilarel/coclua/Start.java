package com.prilarel.coclua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilarel.accounts.AccountsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app: launches Coclua under Robolectric, its host here, with the accounts server
 * stand-in running, and prints the app's log on the console. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		AccountsServer.start();
		Robolectric.buildActivity(Coclua.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
