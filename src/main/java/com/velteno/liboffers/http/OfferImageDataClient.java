/*
 * Contract for fetching an offer's image data, reporting success, the offer and whether the cache
 * changed through a callback.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.Offer;

public interface OfferImageDataClient {

    public interface OfferImageDataClientResultHandler {
        public void downloadFinished(boolean success, Offer offer, boolean updatedCache);
    }

    public void downloadImageDataForOffer(Offer offer, OfferImageDataClientResultHandler resultHandler);
}
