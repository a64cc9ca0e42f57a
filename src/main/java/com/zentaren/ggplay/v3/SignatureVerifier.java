/*
 * Contract for asynchronous purchase signature checks, reporting a boolean outcome through
 * Callback.
 */
package com.zentaren.ggplay.v3;

public abstract interface SignatureVerifier {
	public abstract void verifyPurchase(String cpOrderId, String signedData, String signature, Callback callback);
	public interface Callback {
		public abstract void onComplete(boolean result);
	}
}
