package com.velteno.liboffers.partnerapi;

public interface OfferGuiDeactivateListener {

	/*
	 * After deactivating the GUI, a call should be made back to this delegate to indicate that cleanup is done.
	 */
	void deactivateUIComplete();
	
	
}
