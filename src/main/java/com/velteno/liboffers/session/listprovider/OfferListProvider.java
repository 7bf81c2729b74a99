/*
 * Holds a list of offers given at setup and returns them on request.
 */
package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.List;

public interface OfferListProvider {

    public void initWithOffers(List<Offer> offers);

    public List<Offer> getOffers();
}
