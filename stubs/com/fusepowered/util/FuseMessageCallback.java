// Stand-in for the Fuse SDK's FuseMessageCallback: the session callbacks the game overrides.
package com.fusepowered.util;

public class FuseMessageCallback {
	public void sessionStartReceived() {
	}

	public void sessionLoginError(FuseLoginError error) {
	}

	public void gameConfigurationReceived() {
	}

	public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
	}

	public void adAvailabilityResponse(int available, int error) {
	}
}
