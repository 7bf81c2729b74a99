package com.velteno.liboffers;

import android.content.Context;

/***
 * This class vends implementations of the OfferSession interface
 */
public final class OfferSessionFactory {
	
	/***
	 * Construct a new OfferSessionFactory
	 */
	private OfferSessionFactory(){
		
	}
	
	/***
     * Returns an instance of the OfferSession.
     * @param listener - A listener to make callbacks on
     * @param themeName - The name of the theme to force Offers to use
     * @param storeType - The type of store to target
     * @param context - android context
     * @return  OfferSession - An instance of the offer session
     * @throws IllegalArgumentException
     */
	public final static OfferSession getInstance(OfferSessionListener listener, final String themeName, final OfferSession.StoreType storeType, final Context context) throws IllegalArgumentException {
		return new OfferSessionImpl(listener, themeName, storeType, context);
		
	}

}
