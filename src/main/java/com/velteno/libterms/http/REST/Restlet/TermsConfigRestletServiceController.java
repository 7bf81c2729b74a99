/*
 * Downloads the latest terms configuration from a REST backend through Restlet, using a Jackson
 * converter and the HttpClient connector. initialiseWithURL must be called first: it registers the
 * converter and client on the process-wide Restlet engine and stores the base path. Each
 * downloadConfig call builds a fresh resource from that path and encodes its arguments as path
 * segments after "getLatest". It then sets one accepted language and returns the converted
 * TermsConfig or throws.
 */
package com.velteno.libterms.http.REST.Restlet;

import android.util.Log;

import com.velteno.libterms.http.REST.TermsConfigRESTService;
import com.velteno.libterms.model.TermsConfig;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ClientInfo;
import org.restlet.data.Language;
import org.restlet.data.Preference;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class TermsConfigRestletServiceController implements TermsConfigRESTService {
    private ClientResource clientResource;
    private String restServicePath;

    @Override
    public void initialiseWithURL(String restServicePath) {
        // These registrations go on the shared Restlet engine, so they affect every Restlet client
        // in the process, and each call appends another JacksonConverter.
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        // Clearing the client list first leaves HttpClientHelper as the only client connector the
        // engine can choose.
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));

        this.restServicePath = restServicePath;
        // downloadConfig replaces this resource on every call, so later calls depend only on the
        // stored restServicePath.
        clientResource = new ClientResource(restServicePath);
    }

    @Override
    public TermsConfig downloadConfig(String countryCode, Integer currentVersion, String sdkVersion, String appId, String platform, Boolean preCOPPA, Integer ageWhenAccepted, String complianceLevelString, String defaultLanguageIso2) {
        TermsConfig data;

        try {
            // Null defaults keep the number of segments fixed, e.g. a null country, version and
            // age give getLatest/unknown/0/…/0/… rather than shifting later values.
            if (countryCode == null) {
                countryCode = "unknown";
            }

            if (currentVersion == null) {
                currentVersion = 0;
            }

            if (ageWhenAccepted == null) {
                ageWhenAccepted = 0;
            }


            // each download starts from the service path
            clientResource = new ClientResource(restServicePath);
            clientResource.addSegment("getLatest");
            clientResource.addSegment(countryCode);
            clientResource.addSegment(currentVersion.toString());
            clientResource.addSegment(sdkVersion);
            clientResource.addSegment(appId);
            clientResource.addSegment(platform);
            // preCOPPA gets no null default and toString is called on it, so it must be non-null;
            // it becomes the segment "true" or "false".
            clientResource.addSegment(preCOPPA.toString());
            clientResource.addSegment(ageWhenAccepted.toString());
            clientResource.addSegment(complianceLevelString);

            // try setting the language; failures are only logged
            ClientInfo clientInfo = clientResource.getClientInfo();
            if (clientInfo != null) {
                try {
                    List<Preference<Language>> languages = new ArrayList<Preference<Language>>(1);
                    Language language = new Language(defaultLanguageIso2);
                    languages.add(new Preference<Language>(language));
                    clientInfo.setAcceptedLanguages(languages);
                } catch (Throwable e) {
                    Log.e("TermsConfigRestletServiceController", "Failed to set Restlet language preferences");
                }
            }

            // Sends a GET request and converts the response body into TermsConfig through the
            // registered JacksonConverter.
            data = clientResource.get(TermsConfig.class);
        } catch (ResourceException ex) {
            Log.e("TermsConfigRestletServiceController", "Failed to download terms");
            // The exception is rethrown after logging, so callers still receive the HTTP failure.
            throw ex;
        }

        Log.d("TermsConfigRestletServiceController", "Data: " + data);
        // A null result means the body did not convert, which is reported separately from a
        // transport failure.
        if (data == null) {
            throw new IllegalStateException("Failed to convert downloaded config data to JSON representation");
        }
        return data;
    }
}
