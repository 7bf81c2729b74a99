/*
 * Fetches the offers feed over a plain HttpURLConnection and turns the JSON body into an
 * OfferDataContainer with a Jackson ObjectMapper. initialiseWithURL must run first to set the base
 * URL. downloadOfferData then sends the caller's identity and device values as request headers,
 * reads the whole body through readStream and parses it. Every network or parse failure reaches
 * the caller as an IllegalStateException.
 */
package com.velteno.liboffers.http.REST.Raw;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.map.ObjectMapper;

public class OfferDataRESTServiceController implements OfferDataRESTService {

    private static final String LOG_TAG = "OfferDataRESTServiceController";

    /**
     * Base URL set by initialiseWithURL; while it is null the address built below becomes
     * "null/offers/offersfeed", which URL rejects, so the download fails as an
     * IllegalStateException.
     */
    private String baseURL;

    @Override
    public void initialiseWithURL(final String targetURL) {
        baseURL = targetURL;
    }

    @Override
    public OfferDataContainer downloadOfferData(final String uname, final String userid, final String bundleId, final String countryCode, final String screenSize, final String sdkVersion, final String storeType) {
        String jsonDataString = null;

        String targetURL = baseURL + "/offers/offersfeed";

        try {
            final URL url = new URL(targetURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setRequestProperty("x-crystal-uname", uname);
                urlConnection.setRequestProperty("x-crystal-userid", userid);
                urlConnection.setRequestProperty("x-crystal-bundleid", bundleId);

                // The country header is the only optional one; the other headers are set without a
                // null check.
                if ( null != countryCode ) {
                    urlConnection.setRequestProperty("x-crystal-countrycode", countryCode);
                }

                urlConnection.setRequestProperty("x-crystal-screensize", screenSize);
                urlConnection.setRequestProperty("x-crystal-sdk", sdkVersion);
                urlConnection.setRequestProperty("x-crystal-storetype", storeType);

                Log.d(LOG_TAG, "Requesting offer data");

                // getInputStream sends the GET request; a status of 400 or above makes it throw
                // IOException, which takes the error path below.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                jsonDataString = readStream(in);

                Log.d(LOG_TAG, jsonDataString);

            } catch (Throwable throwable) {
                Log.e(LOG_TAG, "Error with accessing " + targetURL);
                throwable.printStackTrace();
                // Rethrowing lets the finally block disconnect before the outer catch turns the
                // failure into an IllegalStateException.
                throw throwable;
            } finally {
                urlConnection.disconnect();
            }


        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "Failed to download offer data");
            throwable.printStackTrace();
            // Any transport failure, checked or not, reaches the caller as this single unchecked
            // type.
            throw new IllegalStateException("Failed to download offer data");
        }

        OfferDataContainer data = null;
        if ( null != jsonDataString ) {
            try {
                ObjectMapper jsonMapper = new ObjectMapper();
                // Parse failures are likewise reported as IllegalStateException rather than as
                // Jackson's own exceptions.
                data = jsonMapper.readValue(jsonDataString, OfferDataContainer.class);
            } catch (Throwable throwable) {
                Log.e(LOG_TAG, "Failed to convert response JSON data");
                throw new IllegalStateException("Failed to convert response JSON data");
            }
        }

        return data;
    }


    /**
     * Reads the stream line by line into one string and closes it; line breaks are dropped, so a
     * body sent as three lines, an opening brace, "a":1 and a closing brace, comes back as one
     * line that parses to the same JSON.
     */
    private String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is), 1000);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

}
