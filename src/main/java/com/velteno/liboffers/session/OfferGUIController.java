/*
 * Owns at most one OfferGui at a time and connects it to the host Activity lifecycle and the offer
 * session. activateUIOverActivity builds and starts the GUI, and lifecycle, preference and data
 * calls reach the GUI only while it exists. Deactivation ends in deactivateUIComplete, which
 * clears the GUI and tells the delegate. The GUI gets this controller as its session, so its data
 * queries pass through here to a weakly held session handler, with fixed fallbacks once that
 * handler is gone.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OfferGUIController implements OfferGuiSession, OfferGuiDeactivateListener {

	private static final String LOG_TAG = "OfferGUIController";
	
	private OfferSession.OffersFrameInterval frameInterval;
	private OfferSession.OffersUpdateMethod updateMethod;

	/**
	 * Both references are weak, so the controller does not keep the delegate or session alive;
	 * every use checks get() for null.
	 */
	private WeakReference<OfferGUIControllerDelegate> weakDelegate;
	private WeakReference<OfferGuiSession> weakSessionHandler;
	private OfferConfig offerConfig;

	private OfferGui offerGUI;

	/**
	 * Starts with no delegate, a low frame interval and timer updates; frameInterval is handed to
	 * the GUI when drawing starts.
	 */
	public OfferGUIController(OfferGuiSession aSessionHandler) {
		weakSessionHandler = new WeakReference<OfferGuiSession>(aSessionHandler);
		weakDelegate = new WeakReference<OfferGUIControllerDelegate>(null);

		frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
		updateMethod = OfferSession.OffersUpdateMethod.TIMER;
	}

	public void activateUIOverActivity(Activity theActivity, OfferConfig offerConfig, String screenId, OfferSession.OffersCorner corner, OfferGUIControllerDelegate targetDelegate, OfferGuiTelemetryHandler telemetryHandler)
	{
		weakDelegate = new WeakReference<OfferGUIControllerDelegate>(targetDelegate);
		this.offerConfig = offerConfig;

		// A second call while a GUI exists only replaces the delegate and stored config; the
		// running GUI keeps its original setup and telemetry handler.
		if (offerGUI == null) {
			try {
				offerGUI = new OfferGuiImpl(theActivity.getApplicationContext());
				offerGUI.initialise(offerConfig, screenId, this, telemetryHandler);
				offerGUI.startDrawingOverActivity(theActivity, corner, frameInterval);
				// The delegate hears about the takeover only after drawing has started without
				// throwing.
				if (weakDelegate.get() != null) {
					weakDelegate.get().guiControllerWillTakeOverScreen();
				}

			} catch(Throwable t) {
				OffersLog.e(LOG_TAG, "Failed to create Offers GUI");
				t.printStackTrace();
				offerGUI = null;
				this.offerConfig = null;
			}
		}
	}

	public void deactivateUI(boolean immediately)
	{
		// Hands this controller to the GUI as the deactivate listener, so completion arrives
		// through deactivateUIComplete; a null offerGUI here throws NullPointerException.
		offerGUI.deactivateUiWithListener(this, immediately);
	}

	public void deactivateUIComplete() {
		OffersLog.d(LOG_TAG, "GUI deactivation transition complete");
		// Cleared before notifying, so the delegate already sees isUIActive as false.
		offerGUI = null;
		if (weakDelegate.get() != null) {
			weakDelegate.get().guiControllerWillResignScreen();
		}
	}

	public boolean isUIActive() {
		return offerGUI != null;
	}

	// Preferences

	public OfferSession.OffersFrameInterval frameInterval() {
		return frameInterval;
	}

	public void setFrameInterval(OfferSession.OffersFrameInterval anInterval) {
		// Applied to a live GUI at once and also kept, so the next activation starts drawing with
		// it.
		if(offerGUI!=null) {
			offerGUI.setFrameInterval(anInterval);
		}

		frameInterval = anInterval;
	}
	
	public OfferSession.OffersUpdateMethod updateMethod() {
		return updateMethod;
	}
	
	public void setUpdateMethod(OfferSession.OffersUpdateMethod method) {
		// Only a live GUI receives the method; the stored value is not passed to a GUI created
		// later by activateUIOverActivity.
		if(offerGUI!=null) {
			offerGUI.setUpdateMethod(method);
		}
		
		updateMethod = method;
	}

	// Data

	public void offerDataUpdatedWithConfig(OfferConfig offerConfig) {
		// Updates arriving with no active GUI are dropped; a new GUI gets its config at
		// activation.
		if( offerGUI != null ) {
			offerGUI.offerDataUpdatedWithConfig(offerConfig);
		}
	}

	// Lifecycle methods

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    	
    	OffersLog.d("Offers", "onConfigurationChanged");
		if(offerGUI!=null) {
			offerGUI.onConfigurationChanged(activity, newConfig);
		}
    }


    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		if (offerGUI != null) {
			offerGUI.onRestoreInstanceState(activity, savedInstanceState);
		}
    }
    

    public void onSaveInstanceState(Activity activity, Bundle outState) {

		OffersLog.d("Offers", "onSaveInstanceState");

		if( offerGUI != null) {
			// Written only when a GUI is active, so a bundle without this flag means no GUI was
			// showing.
			outState.putBoolean("offerUIWasActive", true);
			offerGUI.onSaveInstanceState(activity, outState);
		}
    }

    public void onPause() {
		if(offerGUI!=null) {
			offerGUI.onPause();
		}
    }
    
    public void onResume() {
		if(offerGUI!=null) {
			offerGUI.onResume();
		}
    }

    //
    // OfferGuiSession implementation - to allow forwarding the session calls onwards
    //

	@Override
	public boolean offerDataAvailable() {
		// Each forwarding method reads the weak session handler and falls back to false, 0 or null
		// once it has been collected.
		if (weakSessionHandler.get() != null)
		{
			return weakSessionHandler.get().offerDataAvailable();
		}
		else
		{
			return false;
		}
	}

	@Override
	public int remainingNewOffersToDisplay() {
		if (weakSessionHandler.get() != null)
		{
			return weakSessionHandler.get().remainingNewOffersToDisplay();
		}
		return 0;
	}

	@Override
	public boolean hasOfferBeenDisplayed(String offerId) {
		if (weakSessionHandler.get() != null)
		{
			return weakSessionHandler.get().hasOfferBeenDisplayed(offerId);
		}
		else
		{
			return false;
		}
	}

	@Override
	public Offer nextOfferDataFromListUsingFilter(ArrayList<String> currentOffersList) {
		if (weakSessionHandler.get() != null)
		{
			return weakSessionHandler.get().nextOfferDataFromListUsingFilter(currentOffersList);
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean areOffersWithCountReadyInOrder(Integer numberOfOffersToTest, ArrayList<String> currentOffersList) {
		if (weakSessionHandler.get() != null)
		{
			return weakSessionHandler.get().areOffersWithCountReadyInOrder(numberOfOffersToTest, currentOffersList);
		}
		else
		{
			return false;
		}
	}

	@Override
	public OfferConfig getOfferConfig() {
		if (weakSessionHandler.get() != null)
		{
			return weakSessionHandler.get().getOfferConfig();
		}
		else
		{
			return null;
		}
	}

	@Override
	public void activateOfferWithIndex(Offer offer, Integer index) {
		if (weakSessionHandler.get() != null)
		{
			// With no session handler, activation and release notices are dropped without any
			// report.
			weakSessionHandler.get().activateOfferWithIndex(offer, index);
		}
		     
	}

	@Override
	public void offerWasReleasedWithIndex(Offer offer, Integer index) {
		if (weakSessionHandler.get() != null)
		{
			weakSessionHandler.get().offerWasReleasedWithIndex(offer, index);
		}
		     
	}

}
