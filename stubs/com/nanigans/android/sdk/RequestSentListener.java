// Stand-in for the Nanigans SDK's RequestSentListener (not served by a registry).
package com.nanigans.android.sdk;

public interface RequestSentListener {
	void onError(String message, int code, String request);

	void onSuccess(String request);

	void onTrackingDisabled(String request);
}
