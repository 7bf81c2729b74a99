package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferConfig;

/**
 * A GUI instance. This implementation should include an implementation of the entire GUI, including
 * any signals used to communicate between GUI elements.
 */
public interface OfferGui {
	// construction
	public void initialise(OfferConfig offerConfig, String screenId, OfferGuiSession sessionHandler, OfferGuiTelemetryHandler telemetryHandler);

	// activation
	public void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval);
	public void deactivateUiWithListener(OfferGuiDeactivateListener listener, boolean immediately);
	public boolean isUIActive();
	public void removeView();

	// pref
	public OfferSession.OffersFrameInterval frameInterval();
	public void setFrameInterval(OfferSession.OffersFrameInterval interval);
	public OfferSession.OffersUpdateMethod updateMethod();
	public void setUpdateMethod(OfferSession.OffersUpdateMethod method);

	// Data management
	public void offerDataUpdatedWithConfig(OfferConfig offerConfig);

	// Lifecycle handling
	public void onConfigurationChanged(Activity activity, Configuration newConfig);
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
	public void onSaveInstanceState(Activity activity, Bundle outState);
	public void onPause();
	public void onResume();
	
	// drawing
	public void pauseDrawing();
	public void resumeDrawing();
	
}
