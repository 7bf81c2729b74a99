/*
 * Returns offers exactly as supplied, with no reordering or copying.
 */
package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.List;

public class OrderedListOfferListProvider implements OfferListProvider {

    List<Offer> offerList;

    @Override
    public void initWithOffers(List<Offer> offerList) {
        this.offerList = offerList;
    }

    @Override
    public List<Offer> getOffers() {
        // Before initWithOffers, or after it is given null, callers get a fresh empty list rather
        // than null.
        return this.offerList != null ? this.offerList : new ArrayList<Offer>();
    }
}
