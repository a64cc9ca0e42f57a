/*
 * Binds the in-app billing v3 service in the constructor; the handler hears onBillingInitialized
 * once it connects, and only then do the listing, purchase, consume and restore calls do work.
 * purchase starts a buy flow whose result the activity must pass to handleActivityResult. That
 * method parses the purchase, has the SignatureVerifier check it, and on success records it in
 * ownedProducts by product id. consumePurchase uses that record's token, so a product must first
 * be bought, or loaded by loadOwnedPurchasesFromGoogle, before it can be consumed. release unbinds
 * the service.
 */
package com.zentaren.ggplay.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (v3) for one activity. With no billing service bound, every call
 * answers null or false.
 */
public class BillingProcessor {
	private static final String TAG = BillingProcessor.class.getCanonicalName();

	/**
	 * Callbacks to the owner. Every onBillingError call here passes a null Throwable.
	 */
	public interface IBillingHandler {
		void onProductPurchased(String partnerOrderId, String productId, TransactionDetails details);

		void onPurchaseHistoryRestored();

		void onBillingError(int errorCode, Throwable error);

		void onBillingInitialized();
	}

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * This class's own code. It is reported both when purchase data cannot be parsed and when
	 * verification rejects it.
	 */
	public static final int BILLING_ERROR_INVALID_SIGNATURE = 102;

	private static final int GOOGLE_API_VERSION = 3;
	/**
	 * Lets handleActivityResult pick out the buy flow's result. It must not clash with other
	 * request codes the activity uses.
	 */
	private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;
	private static final String PRODUCT_TYPE_MANAGED = "inapp";
	private static final String PRODUCT_TYPE_SUBSCRIPTION = "subs";

	private final Activity activity;
	private final SignatureVerifier verifier;
	private final IBillingHandler handler;
	private IInAppBillingService billingService;
	/**
	 * True only when bindService accepted the binding, so release never unbinds a connection that
	 * was not bound.
	 */
	private boolean bound = false;
	/** productId -> the owned purchase of that product. */
	private final Map<String, TransactionDetails> ownedProducts = new HashMap<String, TransactionDetails>();

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is stored before the handler is told, so the handler may call purchase
			// or a listing method inside onBillingInitialized.
			billingService = IInAppBillingService.Stub.asInterface(service);
			Log.d(TAG, "billing service connected: " + (billingService != null));
			handler.onBillingInitialized();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Until the service reconnects, calls return null or false. A reconnect runs
			// onServiceConnected again, so the handler hears onBillingInitialized again.
			billingService = null;
		}
	};

	public BillingProcessor(Activity activity, SignatureVerifier verifier, IBillingHandler handler) {
		this.activity = activity;
		this.verifier = verifier;
		this.handler = handler;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Makes the bind intent explicit to the Play Store package; newer Android refuses implicit
		// intents for bindService.
		intent.setPackage("com.android.vending");
		try {
			// When no billing service exists this returns false, so bound and billingService stay
			// unset.
			bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "bind billing service failed: " + e.getLocalizedMessage());
		}
	}

	public void release() {
		if (bound) {
			activity.unbindService(serviceConnection);
			bound = false;
		}
		billingService = null;
	}

	public SkuDetails getPurchaseListingDetails(String productId) {
		return getSkuDetails(productId, PRODUCT_TYPE_MANAGED);
	}

	public SkuDetails getSubscriptionListingDetails(String productId) {
		return getSkuDetails(productId, PRODUCT_TYPE_SUBSCRIPTION);
	}

	/**
	 * Asks Play about the single productId and returns the DETAILS_LIST entry whose productId
	 * matches. It returns null on a non-OK response, no match, a remote failure or malformed JSON.
	 */
	private SkuDetails getSkuDetails(String productId, String purchaseType) {
		if (billingService == null) {
			return null;
		}
		try {
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(productId);
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", ids);
			Bundle details = billingService.getSkuDetails(GOOGLE_API_VERSION, activity.getPackageName(),
					purchaseType, query);
			if (details.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					JSONObject listing = new JSONObject(json);
					if (productId.equals(listing.getString("productId"))) {
						return new SkuDetails(listing);
					}
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getSkuDetails failed: " + e.getLocalizedMessage());
		} catch (JSONException e) {
			Log.e(TAG, "listing is not valid json: " + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Starts Google Play's buy flow with partnerOrderId as developer payload. The result comes
	 * back through handleActivityResult.
	 *
	 * @return false when the flow could not start
	 */
	public boolean purchase(String partnerOrderId, String productId) {
		if (billingService == null) {
			return false;
		}
		try {
			String packageName = activity.getPackageName();
			// Checks that managed products are supported before asking for a buy intent.
			if (billingService.isBillingSupported(GOOGLE_API_VERSION, packageName, PRODUCT_TYPE_MANAGED)
					!= BILLING_RESPONSE_RESULT_OK) {
				Log.e(TAG, "in-app billing is not supported");
				return false;
			}
			// partnerOrderId goes as developer payload and comes back as "developerPayload" in the
			// purchase JSON, which handleActivityResult reads.
			Bundle bundle = billingService.getBuyIntent(GOOGLE_API_VERSION, packageName, productId,
					PRODUCT_TYPE_MANAGED, partnerOrderId);
			int response = bundle.getInt("RESPONSE_CODE");
			PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
			if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
				Log.e(TAG, "getBuyIntent failed, response=" + response);
				return false;
			}
			// The three zeros set no intent flags. The result arrives in the activity's
			// onActivityResult with request code 32459.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_FLOW_REQUEST_CODE,
					new Intent(), 0, 0, 0);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "purchase failed: " + e.getLocalizedMessage());
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "start buy flow failed: " + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * @return false when requestCode is not the buy flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the caller the result belongs elsewhere.
		if (requestCode != PURCHASE_FLOW_REQUEST_CODE) {
			return false;
		}
		// Null data counts as a user cancel, and a missing RESPONSE_CODE counts as OK. For
		// example, RESULT_CANCELED with no RESPONSE_CODE gives responseCode 0, which the next step
		// reports as 1, user canceled.
		int responseCode = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
			// A non-OK Play code such as 7 passes through unchanged. An OK code with a non-OK
			// resultCode becomes USER_CANCELED.
			handler.onBillingError(responseCode == BILLING_RESPONSE_RESULT_OK
					? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode, null);
			return true;
		}
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		final String partnerOrderId;
		final TransactionDetails details;
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			partnerOrderId = purchase.getString("developerPayload");
			details = new TransactionDetails(purchase);
		} catch (JSONException | NullPointerException e) {
			Log.e(TAG, "purchase data is not valid: " + purchaseData);
			handler.onBillingError(BILLING_ERROR_INVALID_SIGNATURE, null);
			return true;
		}
		// The verdict arrives through the callback, which may run later, so this method returns
		// true before the purchase is recorded.
		verifier.verifyPurchase(partnerOrderId, purchaseData, dataSignature, new SignatureVerifier.Callback() {
			@Override
			public void onComplete(boolean result) {
				if (result) {
					// The purchase is recorded before the handler hears of it, so the handler can
					// call consumePurchase right away.
					ownedProducts.put(details.productId, details);
					handler.onProductPurchased(partnerOrderId, details.productId, details);
				} else {
					Log.e(TAG, "purchase verification failed: " + purchaseData);
					handler.onBillingError(BILLING_ERROR_INVALID_SIGNATURE, null);
				}
			}
		});
		return true;
	}

	/**
	 * Consumes the owned purchase of productId by its token.
	 */
	public boolean consumePurchase(String productId) {
		// Only a purchase this object has recorded can be consumed, because its purchaseToken
		// comes from that record.
		TransactionDetails details = ownedProducts.get(productId);
		if (billingService == null || details == null) {
			return false;
		}
		try {
			int response = billingService.consumePurchase(GOOGLE_API_VERSION, activity.getPackageName(),
					details.purchaseToken);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// The purchase is removed only on success, so a failed consume can be retried.
				ownedProducts.remove(productId);
				return true;
			}
			Log.e(TAG, "consume " + productId + " failed, response=" + response);
		} catch (RemoteException e) {
			Log.e(TAG, "consume failed: " + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Replaces the known owned purchases with those Google Play reports.
	 */
	public boolean loadOwnedPurchasesFromGoogle() {
		if (billingService == null) {
			return false;
		}
		try {
			Bundle bundle = billingService.getPurchases(GOOGLE_API_VERSION, activity.getPackageName(),
					PRODUCT_TYPE_MANAGED, null);
			if (bundle.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
				return false;
			}
			// The map is cleared only after an OK response, so a failed request keeps the old
			// entries.
			ownedProducts.clear();
			// A malformed entry stops the loop: the entries before it stay and the method returns
			// false. Later purchases of the same product id overwrite earlier ones.
			for (String json : bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				TransactionDetails details = new TransactionDetails(new JSONObject(json));
				ownedProducts.put(details.productId, details);
			}
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "getPurchases failed: " + e.getLocalizedMessage());
		} catch (JSONException e) {
			Log.e(TAG, "purchase data is not valid json: " + e.getLocalizedMessage());
		}
		return false;
	}
}
