/*
 * Stand-in for Google Play's in-app billing service (a billing service can't be had here). It
 * holds a catalogue that a test fills with addProduct and answers unpaid: the buy flow ends
 * cancelled, unless the test calls setPaid(true). Then the buy flow returns purchase data signed
 * SHA1withRSA with this stand-in's own key (getPublicKey), and the product is owned until consumed.
 * The buy flow's result is the saved intent of the BUY_INTENT it hands out (getLastBuyIntent).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
			ITEM_NOT_OWNED = 8;

	private final Context context;
	private final KeyPair keyPair;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** productId -> purchase data of each owned product. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private boolean paid = false;
	private PendingIntent lastBuyIntent;

	public PlayBillingStandIn(Context context) throws Exception {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	public void addProduct(String productId, String type, String title, long priceMicros, String currency)
			throws Exception {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", type)
				.put("title", title).put("price_amount_micros", priceMicros)
				.put("price_currency_code", currency));
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public String getPublicKey() {
		return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public PendingIntent getLastBuyIntent() {
		return lastBuyIntent;
	}

	public boolean isOwned(String productId) {
		return owned.containsKey(productId);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 ? OK : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject listing = catalogue.get(productId);
			// Listings carry no formatted price or description, which Play's SKU details do
			// include.
			if (listing != null && type.equals(listing.optString("type"))) {
				details.add(listing.toString());
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		Intent flowResult = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		// Play grants the product only once the user completes the buy screen; here a paid
		// purchase is owned as soon as the buy intent is made.
		if (paid) {
			try {
				JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
						.put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload)
						.put("purchaseToken", UUID.randomUUID().toString());
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(keyPair.getPrivate());
				signer.update(purchase.toString().getBytes("UTF-8"));
				owned.put(sku, purchase);
				flowResult.putExtra("RESPONSE_CODE", OK);
				flowResult.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
				flowResult.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else {
			flowResult.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		lastBuyIntent = PendingIntent.getActivity(context, 0, flowResult,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", lastBuyIntent);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Play also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST and honours the
		// type and continuation token; here only the data list is returned and both arguments are
		// ignored.
		Bundle result = response(OK);
		ArrayList<String> data = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			data.add(purchase.toString());
		}
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
			if (purchaseToken.equals(entry.getValue().optString("purchaseToken"))) {
				owned.remove(entry.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
