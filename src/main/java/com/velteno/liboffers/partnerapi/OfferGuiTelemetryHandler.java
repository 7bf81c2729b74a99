/*
 * Callback interface for offer display, close, activation and release events, each passing the
 * offer and its position index.
 */
package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

public interface OfferGuiTelemetryHandler {

	// telemetry
	public void offerWasDisplayedWithIndex(Offer offer, Integer index);
	public void offerWasClosedWithIndex(Offer offer, Integer index);
	public void offerWasActivatedWithIndex(Offer offer, Integer index);
	public void offerWasReleasedWithIndex(Offer offer, Integer index);
	
}
