// Stand-in for Google Play services' GooglePlayServicesClient callback types.
package com.google.android.gms.common;

public interface GooglePlayServicesClient {
	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
