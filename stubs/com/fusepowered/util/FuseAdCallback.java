// Stand-in for the Fuse SDK's FuseAdCallback (not served by a registry): the ad callbacks the game overrides.
package com.fusepowered.util;

public class FuseAdCallback {
	public void rewardedVideoCompleted(String zone) {
	}

	public void adWillLeaveApp() {
	}

	public void adFailedToLoad() {
	}

	public void adDisplayed() {
	}

	public void adClicked() {
	}

	public void adWillClose() {
	}

	public void adAvailabilityResponse(int available, int error) {
	}
}
