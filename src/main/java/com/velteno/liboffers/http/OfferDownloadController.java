/*
 * Contract for downloading offers from a base URL for a store type. Results arrive through a
 * listener that receives config updates, single downloaded offers, or a failure reason.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

public interface OfferDownloadController
{
	void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener);
	
	OfferConfig getCurrentOfferConfig();
	
    interface OfferDownloadControllerListener
    {
        void OfferDataUpdatedWithConfig(OfferConfig newOfferDataConfig);

        void OfferDownloadControllerFailed(String reason);

		void OfferDownloaded(Offer offer);
    }
}
