/*
 * Runs a terms config download off the calling thread and hands the result back on the activity's
 * UI thread. initWithConfig must be called first, since startDownloadTermsConfig reads every field
 * it stores. Each start reads the country code and accepted version from SharedData on the
 * caller's thread. A new thread then builds a TermsConfigRestletServiceController, downloads, and
 * posts one listener callback.
 */
package com.velteno.libterms.http;

import android.app.Activity;
import android.util.Log;

import com.velteno.libterms.TermsComplianceLevel;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.REST.Restlet.TermsConfigRestletServiceController;
import com.velteno.libterms.model.TermsConfig;

/**
 * Downloads the terms config through TermsConfigRestletServiceController on a background thread,
 * and reports to the listener on the activity's UI thread.
 */
public class TermsConfigControllerAsyncImpl implements TermsConfigController
{
    private static final String LOG_TAG = "Terms";
    private static final String PLATFORM = "android";

    private String endpoint;
    private String sdkVersionAndApi;
    private String appId;
    private SharedData sharedData;
    private boolean preCoppa;
    private Integer ageOnAccept;
    private TermsComplianceLevel complianceLevel;
    private Activity activity;
    private String language;

    @Override
    public void initWithConfig(String endpoint, String sdkVersionAndApi, String appId, SharedData sharedData, boolean preCoppa, Integer ageOnAccept, TermsComplianceLevel complianceLevel, Activity activity, String language)
    {
        this.endpoint = endpoint;
        this.sdkVersionAndApi = sdkVersionAndApi;
        this.appId = appId;
        this.sharedData = sharedData;
        this.preCoppa = preCoppa;
        this.ageOnAccept = ageOnAccept;
        this.complianceLevel = complianceLevel;
        this.activity = activity;
        this.language = language;
    }

    @Override
    public void startDownloadTermsConfig(final TermsConfigControllerListener listener)
    {
        // Checked before the thread starts, so a missing listener fails in the caller and not
        // later on the UI thread.
        if (listener == null)
        {
            throw new IllegalArgumentException("No listener");
        }

        // Read on the calling thread, so the request uses the values at the time of the call; if
        // initWithConfig was never called, sharedData is null and this throws here.
        final String countryCode = sharedData.getCountryCode();
        final Integer version = sharedData.getVersionUserAccepted();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                TermsConfig termsConfig = null;
                String reason = null;
                try
                {
                    TermsConfigRestletServiceController service = new TermsConfigRestletServiceController();
                    service.initialiseWithURL(endpoint);
                    // If complianceLevel is null, name() throws; that is caught below like any
                    // download error and reported as a failure.
                    termsConfig = service.downloadConfig(countryCode, version, sdkVersionAndApi, appId, PLATFORM, preCoppa, ageOnAccept, complianceLevel.name(), language);
                }
                catch (Throwable e)
                {
                    Log.e(LOG_TAG, "Terms config download failed", e);
                    // Catching Throwable turns every error into a failure report; the message may
                    // be null, so the listener can receive termsDownloadFailed(null).
                    reason = e.getLocalizedMessage();
                }

                // Final copies, because the inner Runnable can only capture final locals.
                final TermsConfig downloaded = termsConfig;
                final String failure = reason;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A download that returns null without throwing also takes the failure
                        // branch, with a null reason.
                        if (downloaded != null)
                        {
                            listener.termsDownloaded(downloaded);
                        }
                        else
                        {
                            listener.termsDownloadFailed(failure);
                        }
                    }
                });
            }
        }, "TermsConfigDownload").start();
    }
}
