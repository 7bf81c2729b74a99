/*
 * Sends conversion-tracking events to a server through Restlet GET requests. initialiseWithURL
 * configures the process-wide Restlet Engine with a Jackson converter and an HttpClient connector,
 * and stores the base URL. startEvent and storeEvent each rebuild a ClientResource from that URL,
 * append their path and query, and return the decoded reply. Restlet ResourceExceptions are logged
 * and passed on unchanged.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * An implementation of the REST service using Restlet (http://restlet.com)
 */
public class ConversionRestletServiceController implements ConversionRESTService {

    private static final String LOG_TAG = "ConversionRestletServiceController";

    private ClientResource    restletService;
    /**
     * Base URL each request starts from; startEvent and storeEvent read it, so initialiseWithURL
     * must run before them.
     */
    private String            targetURL;

    @Override
    public void initialiseWithURL(final String targetURL) {
        // Ensure the Jackson framework is registered as a supported d2d conversion
        Log.d(LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
        // The Jackson converter is what lets get(ConversionResponse.class) decode a JSON reply
        // into that type.
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());

        //explicitly set HttpClient as connector for http/https protocols
        Engine.getInstance().getRegisteredClients().clear();
        // Clearing the Engine's client list is process-wide: afterwards this helper is the only
        // client connector for every ClientResource in the process, including the offer data
        // controller's.
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));

        //initialise Restlet client resource
        this.targetURL = targetURL;
        restletService = new ClientResource(targetURL);
    }

    @Override
    public ConversionResponse startEvent(final String trackingId, final String targetBundleId) {
        ConversionResponse conversionResponse = null;

        try {
            // each event starts from the base URL
            restletService = new ClientResource(targetURL);
            // addSegment appends to the resource's current reference, which is why a fresh
            // resource is built first; reusing one would stack paths such as
            // conversionTracker/startEvent/conversionTracker/storeEvent.
            restletService.addSegment("conversionTracker");
            restletService.addSegment("startEvent");
            restletService.addQueryParameter("trackingId", trackingId);
            restletService.addQueryParameter("targetBundleId", targetBundleId);
            // With base URL B this requests
            // B/conversionTracker/startEvent?trackingId=T&targetBundleId=X and decodes the JSON
            // reply through the registered Jackson converter.
            conversionResponse = restletService.get(ConversionResponse.class);
        } catch (final ResourceException e) {
            OffersLog.e(LOG_TAG, "Failed to start event [" + trackingId + "][" + targetBundleId
                    + "]");
            // Rethrown unchanged, so callers receive Restlet's ResourceException with its status.
            throw e;
        }

        return conversionResponse;
    }


    @Override
    public String storeEvent(final String trackingId, final String sourceBundleId, final String targetBundleId) {
        String response = null;

        try {
            // each event starts from the base URL
            restletService = new ClientResource(targetURL);
            restletService.addSegment("conversionTracker");
            restletService.addSegment("storeEvent");
            restletService.addQueryParameter("trackingId", trackingId);
            restletService.addQueryParameter("sourceBundleId", sourceBundleId);
            restletService.addQueryParameter("targetBundleId", targetBundleId);
            // The reply body is taken as raw text, with no JSON conversion.
            response = restletService.get(String.class);
        } catch (final ResourceException e) {
            OffersLog.e(LOG_TAG, "Failed to store event [" + trackingId + "][" + sourceBundleId
                    + "][" + targetBundleId + "]");
            throw e;
        }

        // A missing body becomes the empty string, so a call that does not throw never returns
        // null.
        return response == null ? "" : response;
    }


}
