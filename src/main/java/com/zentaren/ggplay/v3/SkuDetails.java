package com.zentaren.ggplay.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing from Google Play's getSkuDetails JSON.
 */
public class SkuDetails {
	public final String productId;
	public final String title;
	public final String currency;
	/** The price in the listing's currency, from price_amount_micros. */
	public final Double priceValue;

	public SkuDetails(JSONObject source) throws JSONException {
		productId = source.getString("productId");
		title = source.getString("title");
		currency = source.getString("price_currency_code");
		priceValue = source.getLong("price_amount_micros") / 1000000d;
	}
}
