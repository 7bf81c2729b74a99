/*
 * Contract for fetching offer data: it is configured with download parameters and an Activity,
 * reports downloads to a listener and exposes the current OfferData.
 */
package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.model.OfferData;

public interface OfferDataController
{
    void initWithConfig(OfferDataDownloadParams params, Activity parentActivity);
    
    /**
     * Blocking, so should be run on background thread.
     * 
     * @param listener
     */
    void startDownload(OfferDataControllerListener listener);
    
    OfferData getCurrentOfferData();
    
    /**
     * Receives either the downloaded data with a flag marking it as new, or a failure reason.
     */
    interface OfferDataControllerListener
    {
        void offerDataDownloaded(OfferData offerData, final boolean newOfferData);
        
        void offerDataDownloadFailed(String reason);
    }
}
