/*
 * Sends start and store conversion events through a Restlet-backed ConversionRESTService and
 * reports each outcome by writing success, result and reason into the caller's CallbackContainer.
 * Each public method first checks its arguments and throws IllegalArgumentException on any null or
 * empty value. It then builds the service, makes one call and catches any Throwable from that
 * call, so only the argument checks escape to the caller.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.googlecode.androidannotations.annotations.EBean;

import org.restlet.resource.ResourceException;

@EBean
public class ConversionControllerImpl implements ConversionController
{
    /**
     * lazyInit replaces this with a fresh instance on each post call, so it is null until the
     * first post.
     */
    private ConversionRESTService conversionRESTServiceController;
    
    /*** Public ***/
    
    @Override
    public void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer,
            String trackingId, String bundleId)
    {
        if (callbackContainer == null)
        {
            throw new IllegalArgumentException("No callbackContainer");
        }
        
        if (trackingId == null || trackingId.isEmpty())
        {
            throw new IllegalArgumentException("No trackingId");
        }
        
        if (bundleId == null || bundleId.isEmpty())
        {
            throw new IllegalArgumentException("No target bundle ID");
        }
        
        // Lazy init of rest service
        lazyInit();
        
        // Do the posting of the data
        ConversionResponse conversionResponse = null;
        // Stays 0 unless the call fails with a ResourceException, in which case it holds that
        // exception's HTTP status code.
        int status = 0;
        try
        {
            conversionResponse = conversionRESTServiceController.startEvent(
                    trackingId, bundleId);
        } catch (Throwable e)
        {
            if (e instanceof ResourceException)
            {
                status = ((ResourceException)e).getStatus().getCode();
            }
            callbackContainer.setReason(e.getLocalizedMessage());
        }
        
        // A 404 from the start call counts as success with no result and no reason: status 404
        // gives success true, result null and the reason cleared.
        if (status == 404)
        {
            callbackContainer.setSuccess(true);
            callbackContainer.setReason(null);
            callbackContainer.setResult(null);
        }
        else if (conversionResponse == null)
        {
            // Reaching here means either a failure other than 404 or a null reply, and any reason
            // set in the catch block is kept.
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        }
        else
        {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(conversionResponse);
            callbackContainer.setReason(null);
        }
    }
    
    @Override
    public void postStoreEvent(CallbackContainer<String> callbackContainer,
            String trackingId, String skuId, String bundleId)
    {
        if (callbackContainer == null)
        {
            throw new IllegalArgumentException("No callbackContainer");
        }
        
        if (trackingId == null || trackingId.isEmpty())
        {
            throw new IllegalArgumentException("No trackingId");
        }
        
        if (bundleId == null || bundleId.isEmpty())
        {
            throw new IllegalArgumentException("No target bundle ID");
        }
        
        if (skuId == null || skuId.isEmpty())
        {
            throw new IllegalArgumentException("No source bundle ID");
        }
        
        // Lazy init of rest service
        lazyInit();
        
        // Do the posting of the data
        String conversionResponse = null;
        try
        {
            conversionResponse = conversionRESTServiceController.storeEvent(
                    trackingId, skuId, bundleId);
        } catch (Throwable e)
        {
            callbackContainer.setReason(e.getLocalizedMessage());
        }
    
        // Unlike postStartEvent, no status code is inspected here, so every caught failure,
        // including a 404, ends with success false.
        if (conversionResponse == null)
        {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        }
        else
        {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(conversionResponse);
            callbackContainer.setReason(null);
        }
    }
    
    /*** Private ***/
    
    private void lazyInit()
    {
        // Builds a new Restlet controller and points it at the tracker base URL each time it runs.
        conversionRESTServiceController = new ConversionRestletServiceController();
        conversionRESTServiceController.initialiseWithURL("http://tracker.example:8080/ConversionTracker/");
    }
}
