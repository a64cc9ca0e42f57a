package com.prilarel.coclua;

/**
 * Receives the game's advertiser events; SdkController turns them into Party Track calls.
 */
public interface AdvertiserHandler {
	public void advertiserTrackEvent(String eventName, String jsonParam);
	public void advertiserTrackPayment(String itemName, double price, String currency);
}
