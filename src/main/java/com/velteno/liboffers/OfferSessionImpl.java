package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Class representing an offers session */
public class OfferSessionImpl implements OfferSession {
	
	//android application context
	private Context context = null;
	  
	//PrivateSession
	private OfferPrivateSession privateSession = null;
	  
  
    /*
	 * Class constructor
	 */
	OfferSessionImpl (OfferSessionListener listener, final String themeName, final StoreType storeType, final Context context) throws IllegalArgumentException {
		OffersLog.publicAPI(Offers.LOG_TAG, "initialiseSession [listener "+listener+"][theme "+themeName+"][app "+ DeviceUtils.getApplicationName(context)+"][store "+storeType.toString()+"]");

		// Stored before the argument checks so that getSession() can still resolve the private
		// session in the catch block below.
		this.context = context;
		
		if (listener == null){
			throw new IllegalArgumentException("Offers Error: invalid listener specified");
		}	
	
		if (themeName == null) {
			throw new IllegalArgumentException("Offers Error: invalid theme specified");
		}
	
		if (themeName.isEmpty()) {
			throw new IllegalArgumentException("Offers Error: empty theme specified");
		}
		
		// A failure inside init is logged and not rethrown, so the caller still receives a
		// constructed object after annotationsClosedown().
		try {
			//get the private implementation
			OfferPrivateSession session = getSession();
			
			//initialise offers
			session.init(listener, themeName, storeType);
			
		}catch (Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			
			OfferPrivateSession session = getSession();
			session.annotationsClosedown();
		}
	}
    /** 
     * Closes the active offers session.
     * Should be called whenever offers are no longer required.
     */
	@Override
	public void closeSession() {
		OffersLog.publicAPI(Offers.LOG_TAG, "closeSession");
		try {
			OfferPrivateSession session = getSession();
			session.closeSession();
			
		}catch (Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			// The finally block still runs after this return, so both references are released
			// whether or not closing succeeded.
			return;
		}finally{
			// context is null only after an earlier closeSession(), so a repeated close skips a
			// lookup that would throw IllegalStateException.
			if (context != null){
				OfferPrivateSession session = getSession();
				session.annotationsClosedown();
			}
			
			//release the context and the private session
			context = null;
			privateSession = null;
		}
		
	}
	
	
	 /**
     * Assign the user interface to an area of the screen.
     * @param activity Current Activity
     * @param corner Which corner to display this to
     * @param frameInterval How many draw frames before we update
     */
	@Override
	public void activateUIOverActivity(Activity activity, final OffersCorner corner, final OffersFrameInterval frameInterval) throws IllegalArgumentException{
		OffersLog.publicAPI(Offers.LOG_TAG, "activateUIOverActivity" + " ["+ activity+"][" + corner +"][" + frameInterval+"]");
		
		//no activity set
		if(activity == null){
			 throw new IllegalArgumentException("Offers Error: invalid activity specified");
		}
		
		//already active 
		if (getSession().isUIActive()){
			OffersLog.publicAPI(Offers.LOG_TAG, "Offer UI already active");
			return;
		}
			
		try {
			OfferPrivateSession session = getSession();
			session.activateUIOverActivity(activity, corner, frameInterval);	
		}catch (Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/*
	 * Deactivates the offer UI
	 */
	@Override
	public void deactivateUI(){
		OffersLog.publicAPI(Offers.LOG_TAG, "deactivateUI");
		
		//already inactive 
		if (!getSession().isUIActive()) {
			OffersLog.publicAPI(Offers.LOG_TAG, "Offer UI is not active");
			return;
		}
		
		try {
			OfferPrivateSession session = getSession();
			session.deactivateUI(false);
		}catch(Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * The lifecycle forwarders below log and swallow any Throwable, including the
	 * IllegalStateException thrown after closeSession().
	 */
	@Override
	public void onSaveInstanceState(Activity activity, Bundle saveInstanceState){
		OffersLog.publicAPI(Offers.LOG_TAG, "onSaveInstanceState");
		
		try{
			OfferPrivateSession session = getSession();
			session.onSaveInstanceState(activity, saveInstanceState);
			
		}catch(Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();		}
	}
	
	
	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState){
		OffersLog.publicAPI(Offers.LOG_TAG, "onRestoreInstanceState");
		
		try{
			OfferPrivateSession session = getSession();
			session.onRestoreInstanceState(activity, savedInstanceState);			
		}catch(Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig){
		OffersLog.publicAPI(Offers.LOG_TAG, "onConfigurationChanged");

		try{
			OfferPrivateSession session = getSession();
			session.onConfigurationChanged(activity, newConfig);			
		}catch(Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	
	/*
	 * Called when the Activity is brought to the background.
	 */
	@Override
	public void onPause(){
		OffersLog.publicAPI(Offers.LOG_TAG, "onPause");
		try{
			OfferPrivateSession session = getSession();
			session.onPause();			
		}catch(Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/*
	 * Called when the Activity is brought to the foreground.
	 */
	@Override
	public void onResume(){
		OffersLog.publicAPI(Offers.LOG_TAG, "onResume");
		
		try{
			OfferPrivateSession session = getSession();
			session.onResume();			
		}catch(Throwable e){
			OffersLog.e(Offers.LOG_TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
  
	 /**
     * Single method for getting access to the private session.
     * @return OfferPrivateSession - The private session implementation
     */
	private OfferPrivateSession getSession(){
		
		
		//have we already  determined the session implementation target for this instance
		if (privateSession != null){
			// The session is cached after the first lookup, so reflection runs at most once until
			// closeSession() clears it.
			return privateSession;
		}
		
		if (context == null){
			// Also reached after closeSession(), which nulls both fields; this instance cannot be
			// used again.
			throw new IllegalStateException("Offers Error: No static context set yet");
		}else{
			
			//look up the private session implementation via reflection
			try {
				// Resolved by name at runtime; each reflection failure below is rethrown as
				// IllegalStateException with the cause attached.
				Class<?> clazz = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");
		
				// getInstance_ must be public and static, because it is invoked below with a null
				// receiver.
				Method m = clazz.getMethod("getInstance_", Context.class);
				
				//call method 
				privateSession = (OfferPrivateSession) m.invoke(null, context);

				
			}catch (ClassNotFoundException e) {
				throw new IllegalStateException("Offers Error: Unable to get the private session class",e);
				
			}catch (NoSuchMethodException e) {
				throw new IllegalStateException("Offers Error: Unable to get the getInstance() method",e);
			
			}catch (InvocationTargetException e) {
				throw new IllegalStateException("Offers Error: Unable to call method",e);
			
			}catch (IllegalAccessException e) {
				throw new IllegalStateException("Offers Error: Unable to call method",e);
			}
		}
		
		return privateSession;
	}
	
	

}
