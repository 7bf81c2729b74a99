/*
 * Contract for a conversion client, set up with a base URL, that starts and stores events between
 * bundle ids.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

public interface ConversionRESTService {

    public void initialiseWithURL(String baseURL);

    public ConversionResponse startEvent(String trackingId, String targetBundleId);

    public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId);

}
