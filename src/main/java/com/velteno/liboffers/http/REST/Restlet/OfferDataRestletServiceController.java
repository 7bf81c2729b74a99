/*
 * Downloads the offers feed through Restlet and decodes its JSON into an OfferDataContainer.
 * initialiseWithURL configures the shared Restlet Engine in the same way as the conversion
 * controller, logs the registered connectors through registerForHTTPS and keeps the base URL.
 * downloadOfferData then builds a fresh ClientResource under offers/offersfeed, attaches identity
 * and device values as custom headers, and issues a GET. A ResourceException passes through, and
 * an empty decode result becomes an IllegalStateException.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.util.List;

import org.restlet.Client;
import org.restlet.engine.ConnectorHelper;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

/**
 * An implementation of the REST service using Restlet (http://restlet.com)
 */
public class OfferDataRestletServiceController implements OfferDataRESTService {

    private static final String LOG_TAG = "OfferDataRestletServiceController";

    private ClientResource restletService;
    private String targetURL;

    @Override
    public void initialiseWithURL(final String targetURL) {
        Log.d(LOG_TAG, "initialising Restlet with URL: " + targetURL);

        // Ensure the Jackson framework is registered as a supported d2d conversion
        Log.d(LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());

        //explicitly set HttpClient as connector for http/https protocols
        Engine.getInstance().getRegisteredClients().clear();
        HttpClientHelper httpClientHelper = new HttpClientHelper(null);
        Engine.getInstance().getRegisteredClients().add(httpClientHelper);

        // Runs after the client list is rebuilt, so the connectors it logs are the ones later
        // requests will use.
        registerForHTTPS();

        //initialise Restlet client resource
        this.targetURL = targetURL;
        restletService = new ClientResource(targetURL);

        // Only logs the resource's retry settings; nothing here changes them.
        Log.d(LOG_TAG, "Retry attempts:'" + restletService.getRetryAttempts());
        Log.d(LOG_TAG, "Retry delay:'" + restletService.getRetryDelay());
    }


    @Override
    public OfferDataContainer downloadOfferData(final String uname, final String userid, final String bundleId, final String countryCode, final String screenSize, final String sdkVersion, final String storeType) {
        OfferDataContainer data = null;
        try {
            // each download starts from the base URL
            restletService = new ClientResource(targetURL);
            restletService.addSegment("offers");
            restletService.addSegment("offersfeed");

            // custom request headers live in the request attributes
            Series<Header> headers = (Series<Header>) restletService.getRequestAttributes().get("org.restlet.http.headers");
            if (headers == null) {
                headers = new Series<Header>(Header.class);
                restletService.getRequestAttributes().put("org.restlet.http.headers", headers);
            }

            // Series.set replaces an existing header of the same name instead of adding a second
            // one.
            headers.set("x-crystal-uname", uname);
            headers.set("x-crystal-userid", userid);
            headers.set("x-crystal-bundleid", bundleId);

            // The country header is sent only when a code is known; the other headers are set
            // without a null check.
            if (null != countryCode) {
                headers.set("x-crystal-countrycode", countryCode);
            }

            headers.set("x-crystal-screensize", screenSize);
            headers.set("x-crystal-sdk", sdkVersion);
            headers.set("x-crystal-storetype", storeType);

            Log.d(LOG_TAG, "Requesting offer data");

            // With base URL B this is a GET on B/offers/offersfeed, decoded by the Jackson
            // converter registered in initialiseWithURL.
            data = restletService.get(OfferDataContainer.class);

        } catch (final ResourceException e) {
            Log.e(LOG_TAG, "Failed to download offer: " + e.getLocalizedMessage());
            throw e;
        }

        Log.d(LOG_TAG, "Data: " + data);

        // A null decode result is reported as a conversion failure, so callers receive either data
        // or an exception.
        if (null == data) {
            throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
        }

        return data;
    }

    /**
     * Only logs how many client connectors the Engine holds and the class and protocols of each;
     * it registers nothing.
     */
    public void registerForHTTPS() {
        final List<ConnectorHelper<Client>> connectors = Engine.getInstance().getRegisteredClients();
        Log.d(LOG_TAG, "Connectors - " + connectors.size());
        for (final ConnectorHelper<Client> connector : connectors) {
            Log.d(LOG_TAG, "Connector = " + connector.getClass());
            Log.d(LOG_TAG, "protocols = " + connector.getProtocols());

        }
    }

}
