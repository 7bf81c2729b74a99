/*
 * Checks the download parameters, then creates a Restlet-based REST service for the base URL.
 * startDownload calls that service directly and, before returning, tells the listener whether
 * offer data arrived. initWithConfig must run first, because startDownload reads both params and
 * the service it sets. offerData and downloadFailedReason carry results between calls, and
 * getCurrentOfferData exposes the latest offerData.
 */
package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

@EBean
public class OfferDataControllerImpl implements OfferDataController
{
    private OfferDataRESTService offerDataRESTServiceController = null;
    private OfferDataDownloadParams params;
    
    private OfferData offerData;
    private String downloadFailedReason;
    private OfferDataControllerListener listener;
    
    /*** Public ***/
    
    @Override
    public void initWithConfig(OfferDataDownloadParams offerDataDownloadParams, Activity parentActivity)
    {
        // params is stored before validation, so it stays set even when a check below throws.
        // countryCode and baseUrl are not checked.
        params = offerDataDownloadParams;
        
        // Validate parameters
        if (params.uname == null || params.uname.isEmpty())
        {
            throw new IllegalArgumentException("Problem with uname param");
        }
        if (params.userId == null || params.userId.isEmpty())
        {
            throw new IllegalArgumentException("Problem with userId param");
        }
        if (params.bundleId == null || params.bundleId.isEmpty())
        {
            throw new IllegalArgumentException("Problem with bundleId param");
        }
        if (params.screenSize == null || params.screenSize.isEmpty())
        {
            throw new IllegalArgumentException("Problem with screenSize param");
        }
        if (params.sdk == null || params.sdk.isEmpty())
        {
            throw new IllegalArgumentException("Problem with sdk param");
        }
        if (params.storeType == null || params.storeType.isEmpty())
        {
            throw new IllegalArgumentException("Problem with store type");
        }
        
        // A failure here is logged and stored in downloadFailedReason, not thrown. If
        // initialiseWithURL throws, the field already holds the new instance, so startDownload
        // will still use it.
        try
        {
            offerDataRESTServiceController = new OfferDataRestletServiceController();
            offerDataRESTServiceController.initialiseWithURL(offerDataDownloadParams.baseUrl);
        }
        catch (Throwable e)
        {
            OffersLog.e("Offers", "Failed to create REST service controller");
            e.printStackTrace();
            downloadFailedReason = e.getLocalizedMessage();
        }
    }
    
    @Override
    public void startDownload(OfferDataControllerListener listener)
    {
        // Validate listener
        if (listener == null)
        {
            throw new IllegalArgumentException("No Listener");
        }
        
        this.listener = listener;
        
        // Get the offer data
        try
        {
            // When the service is null this block is skipped, so offerData keeps its value from
            // any earlier call.
            if (offerDataRESTServiceController != null)
            {
                OfferDataContainer offerDataContainer = 
                        offerDataRESTServiceController.downloadOfferData(params.uname, params.userId,
                        params.bundleId, params.countryCode, params.screenSize, params.sdk, params.storeType);
                
                if (offerDataContainer != null)
                {
                    offerData = offerDataContainer.getData();
                }
                else
                {
                    offerData = null;
                }
            }
        } catch (Throwable e)
        {
            OffersLog.e("Offers", "Failed to create download offer data");
            downloadFailedReason = e.getLocalizedMessage();
            offerData = null;
        }
        
        // Notify the listener
        if (offerData != null)
        {
            this.listener.offerDataDownloaded(offerData, true);
        }
        else
        {
            this.listener.offerDataDownloadFailed(downloadFailedReason);
        }
    }
    
    @Override
    public OfferData getCurrentOfferData()
    {
        // Returns null before the first successful download and after any failed one.
        return offerData;
    }
}
