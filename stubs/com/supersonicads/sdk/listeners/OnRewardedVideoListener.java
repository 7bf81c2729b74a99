// Stand-in for the Supersonic SDK's OnRewardedVideoListener (not served by a registry).
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

public interface OnRewardedVideoListener {
	void onRVAdClosed();

	void onRVAdCredited(int credits);

	void onRVGeneric(String type, String message);

	void onRVInitFail(String description);

	void onRVInitSuccess(AdUnitsReady adUnitsReady);

	void onRVNoMoreOffers();
}
