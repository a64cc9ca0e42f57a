/*
 * Checks in-app purchases made through LuaSdkPrilarel.purchase, served by PlayBillingStandIn bound
 * as com.android.vending's InAppBillingService. startWithPlay registers that service before start
 * so the app can bind it, then logs in as a guest. A purchase starts Play's buy flow, and
 * buyFlowEnds hands the flow's result back to the activity. Answers are read with luaGot, while
 * Track log lines and the verify request log show what was reported. The last test checks
 * NativeSignatureVerifier on its own.
 */
package com.prilarel.coclua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.zentaren.ggplay.v3.NativeSignatureVerifier;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppTestBase {
	private PlayBillingStandIn play;

	/** Binds the Play billing stand-in, starts the app and logs in as a guest. */
	private void startWithPlay(boolean paid) throws Exception {
		play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
		// 1,150,000 micros is 1.15 USD, the price the paid test expects back, and 115 in cents.
		play.addProduct("gems", "inapp", "100 Gems", 1150000, "USD");
		play.setPaid(paid);
		// Registered before start so the app's billing bind reaches play.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		start();
		LuaSdkPrilarel.init("en_local", 1);
		LuaSdkPrilarel.guestLogin(2);
		luaGot(2);
	}

	/** Play's buy screen ends, answering the flow Coclua started. */
	private void buyFlowEnds() {
		Intent result = shadowOf(play.getLastBuyIntent()).getSavedIntent();
		// A missing RESPONSE_CODE counts as 1, so only a code of 0 ends the flow as RESULT_OK.
		int resultCode = result.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// Uses the request code the app gave when it launched the buy intent, so the result is
		// matched to that purchase.
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, result);
	}

	@Test
	public void aPaidPurchaseIsDeliveredReportedAndConsumed() throws Exception {
		startWithPlay(true);
		LuaSdkPrilarel.purchase("gems", "order-1", 3);
		// With paid set, the product is owned as soon as the buy intent is made, before the flow
		// ends; once delivered it is consumed, as checked below.
		assertTrue(play.isOwned("gems"));
		buyFlowEnds();
		JSONObject got = new JSONObject(luaGot(3));
		assertTrue(got.toString(), got.getBoolean("success"));
		assertEquals("order-1", got.getString("cpOrderId"));
		assertEquals("gems", got.getString("productId"));
		assertTrue(got.getString("ggplayOrderId").startsWith("GPA."));
		assertEquals(1.15, got.getDouble("price"), 0);
		assertEquals("USD", got.getString("currency"));
		assertEquals("100 Gems", got.getString("item_name"));
		assertEquals(1, logCount("Track", "payment(100 Gems, 1.15, USD, 1)"));
		assertFalse(play.isOwned("gems"));
		boolean sentCents = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The verify request must carry 115 cents; the trailing & stops a longer number such
			// as 1150 from matching.
			sentCents |= item.msg.startsWith("verify purchase url=") && item.msg.contains("price_in_cent=115&");
		}
		assertTrue(sentCents);
	}

	@Test
	public void anUnpaidPurchaseAnswersTheErrorCodeAndAPendingOneRefusesAnother() throws Exception {
		startWithPlay(false);
		LuaSdkPrilarel.purchase("gems", "order-2", 3);
		// The second purchase answers failure while the first flow is still open.
		LuaSdkPrilarel.purchase("gems", "order-3", 4);
		assertFalse(new JSONObject(luaGot(4)).getBoolean("success"));
		buyFlowEnds();
		JSONObject got = new JSONObject(luaGot(3));
		assertFalse(got.getBoolean("success"));
		assertEquals(1, got.getInt("errorCode"));
		// Only the Track line written at start remains, so no payment was reported.
		assertEquals(0, ShadowLog.getLogsForTag("Track").size() - 1);
	}

	@Test
	public void aPurchaseTheServerRefusesAnswersAnInvalidSignatureError() throws Exception {
		startWithPlay(true);
		com.zentaren.common.FVSession.getActiveSession().setUserId("unknown");
		LuaSdkPrilarel.purchase("gems", "order-6", 3);
		buyFlowEnds();
		JSONObject got = new JSONObject(luaGot(3));
		assertFalse(got.getBoolean("success"));
		// For a user id the verifying server does not know, the purchase answers errorCode 102.
		assertEquals(102, got.getInt("errorCode"));
		assertEquals(0, ShadowLog.getLogsForTag("Track").size() - 1);
	}

	@Test
	public void withoutLoginOrPlayAPurchaseIsRefused() throws Exception {
		start();
		LuaSdkPrilarel.init("en_local", 1);
		LuaSdkPrilarel.purchase("gems", "order-4", 2);
		assertEquals("not login", new JSONObject(luaGot(2)).getString("message"));
		assertEquals("Please log in before making a purchase.", ShadowToast.getTextOfLatestToast());
		LuaSdkPrilarel.guestLogin(3);
		luaGot(3);
		// Logged in, but with no billing service bound, the product cannot be looked up.
		LuaSdkPrilarel.purchase("gems", "order-5", 4);
		assertEquals("invalid product id", new JSONObject(luaGot(4)).getString("message"));
	}

	@Test
	public void nativeSignatureVerifierAcceptsOnlyDataSignedWithItsKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		KeyPair key = generator.generateKeyPair();
		String publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
		String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		assertTrue(verify(publicKey, data, signature));
		// Changed data, another key or an empty signature each fails verification.
		assertFalse(verify(publicKey, data.replace("gems", "gold"), signature));
		assertFalse(verify(otherKey, data, signature));
		assertFalse(verify(publicKey, data, ""));
	}

	private static boolean verify(String publicKey, String data, String signature) throws Exception {
		final Boolean[] result = new Boolean[1];
		new NativeSignatureVerifier(publicKey).verifyPurchase("order", data, signature, ok -> result[0] = ok);
		// verifyPurchase answers through its callback, so the test waits until the array holds a
		// result.
		waitFor(() -> result[0] != null);
		return result[0];
	}
}
