package com.velteno.liboffers.gui;

/**
 * Constants to enable or disable logging.
 *
 */
public class OfferGUIDebug {
	private OfferGUIDebug() {}
	
    /**
     *  Set to true to enable global LibOffers GUI logging
     */
    public final static boolean ENABLE_GUI_LOGGING = false;
}
