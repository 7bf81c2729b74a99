/*
 * Callback notified with the latest OfferConfig after a configuration update.
 */
package com.velteno.liboffers.session;

import com.velteno.liboffers.model.OfferConfig;

public interface OfferConfigUpdateObserver {

    void offerConfigUpdated(OfferConfig offerConfig);
    
}
