package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;

/**
 * The session which creates the Gui is generally required to provide the data that it should display.
 * In some cases, the data should be provided as Offers, in others as OfferData. These interfaces allow
 * Gui instances to request the information needed without needing conversions between data types.
 * If a Session implementer wishes to utilise the default pluggable Gui provided, they will need to 
 * implement this interface.
 *
 */
public interface OfferGuiSession {
	
	//use session to decide when new assets we may want to show are available
	public boolean offerDataAvailable();
	public int remainingNewOffersToDisplay();
	public boolean hasOfferBeenDisplayed(String offerId);
	
	//use session to get offers by unique selection method based on which ones the session thinks should be shown
	public Offer nextOfferDataFromListUsingFilter(ArrayList<String> currentOffersList);
	//this next method is a batch version, enabling offer selection and to return if there were enough for the whole batch
	public boolean areOffersWithCountReadyInOrder(Integer numberOfOffersToTest, ArrayList<String> currentOffersList);
	
	//access to the current configuration data used for template and asset setup
	public OfferConfig getOfferConfig();
	
	//telemetry notifications
	public void activateOfferWithIndex(Offer offer, Integer index);
	public void offerWasReleasedWithIndex(Offer offer, Integer index);	
}
