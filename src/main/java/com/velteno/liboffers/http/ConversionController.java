/*
 * Declares the two conversion-tracking calls; each reports its outcome by filling the given
 * CallbackContainer rather than returning a value.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

public interface ConversionController
{
    void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer,
            String trackingId, String bundleId);
    
    void postStoreEvent(CallbackContainer<String> callbackContainer,
            String trackingId, String skuId, String bundleId);
}
