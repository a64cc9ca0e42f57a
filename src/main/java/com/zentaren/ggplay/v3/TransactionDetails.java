/*
 * Reads one Play purchase JSON; a missing field throws JSONException. BillingProcessor keys
 * purchases by productId and consumes them by purchaseToken.
 */
package com.zentaren.ggplay.v3;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase from Google Play's INAPP_PURCHASE_DATA JSON.
 */
public class TransactionDetails {
	public final String productId;
	public final String orderId;
	public final String purchaseToken;
	public final Date purchaseTime;

	public TransactionDetails(JSONObject purchase) throws JSONException {
		productId = purchase.getString("productId");
		orderId = purchase.getString("orderId");
		purchaseToken = purchase.getString("purchaseToken");
		// purchaseTime is in epoch milliseconds, which is what Date takes.
		purchaseTime = new Date(purchase.getLong("purchaseTime"));
	}
}
