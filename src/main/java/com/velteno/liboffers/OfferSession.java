package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/** Interface class defining the methods of an offer session*/
public interface OfferSession {

	
	/** The different Ways Offers UI can be updated */
	public static enum OffersUpdateMethod {
		
		/** UI is updated along with the rendering loop */
		LINKED_TO_DRAW,
		
		/** UI is updated on a timer */
		TIMER
	}
	
	/** The different corners of the screen the offers UI can be displayed to */
	public static enum OffersCorner {
	    OFFERS_CORNER_BOTTOM_RIGHT,
	    OFFERS_CORNER_BOTTOM_LEFT,
	    OFFERS_CORNER_TOP_LEFT,
	    OFFERS_CORNER_TOP_RIGHT
	};
	
	/** The different values the offers frame interval can be set to */
	public static enum OffersFrameInterval {
		OFFERS_FRAME_INTERVAL_VERY_LOW,
		OFFERS_FRAME_INTERVAL_LOW,
		OFFERS_FRAME_INTERVAL_MEDIUM,
		OFFERS_FRAME_INTERVAL_HIGH,
		OFFERS_FRAME_INTERVAL_VERY_HIGH;
		
		/* Get the value as an enumeration index starting from 1*/
		public int getValue() {
	        return this.ordinal() + 1;
	    }
	};
	
	/** The store to target */
	public enum StoreType {
		
		/** Google Play store */
		STORE_TYPE_GOOGLE_PLAY,
		
		/** Amazon store */
		STORE_TYPE_AMAZON,
		
		/** Samsung store */
		STORE_TYPE_SAMSUNG
	};
	
	

	/** 
	 * Closes the active offers session. Should be called whenever offers are no longer required.
	 */
	public void closeSession();
	
	/**
	 * Assign the user interface to an area of the screen.
	 @param activity Current Activity
	 @param corner Corner of Screen to display to
	 @param frameInterval Specifies how many draw frames before we update
	 */
	public void activateUIOverActivity(Activity activity, final OffersCorner corner, final OffersFrameInterval frameInterval) throws IllegalArgumentException;
	
	/*
	 * Deactivates the offer UI
	 */
	public void deactivateUI();
	
	/*
	 * Called when the Activity is brought to the foreground.
	 */
	public void onResume();
	
	/*
	 * Called when the Activity is brought to the background.
	 */
	public void onPause();
	
	 /**
     * Called by the system when the device configuration changes while your
     * activity is running.  Note that this will only be called if
     * you have selected configurations you would like to handle with the
     * {@link android.R.attr#configChanges} attribute in your manifest.  If
     * any configuration change occurs that is not selected to be reported
     * by that attribute, then instead of reporting it the system will stop
     * and restart the activity (to have it launched with the new
     * configuration).
     * 
     * <p>If for any reason we are not able to call this method on the user defined activity passed in
     * as activity to activateUIOverActivity, it is imperative that this method be called from the root
     * FragmentActivity instead.
     * 
	 * <p>At the time that this function has been called, your Resources
     * object will have been updated to return resource values matching the
     * new configuration.
     * 
     * @param activity The activity being used
     * @param newConfig The new device configuration.
     */
	public void onConfigurationChanged(Activity activity, Configuration newConfig);
	
	/**
	 * Called by Android to save the current state of the application.
	 * If for any reason we are not able to call this method on the user defined activity passed in
     * as activity to activateUIOverActivity, it is imperative that this method be called from the root
     * FragmentActivity instead.
	 * @param activity - The activity being used
	 * @param outState - the Bundle object to save the activity's state into
	 */
	public void onSaveInstanceState(Activity activity, Bundle outState);
	
	
	/**
	 * Restores the state that was previously saved in onSaveInstanceState
	 * If for any reason we are not able to call this method on the user defined activity passed in
     * as activity to activateUIOverActivity, it is imperative that this method be called from the root
     * FragmentActivity instead.
	 * @param activity - The activity being used
	 * @param savedInstanceState - the Bundle object containing the activity's previous saved state
	 */
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
}
