package com.velteno.libterms.http;

import android.app.Activity;

import com.velteno.libterms.TermsComplianceLevel;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

/**
 * Downloads the latest terms config from the config service.
 */
public interface TermsConfigController
{
    void initWithConfig(String endpoint, String sdkVersionAndApi, String appId, SharedData sharedData, boolean preCoppa, Integer ageOnAccept, TermsComplianceLevel complianceLevel, Activity activity, String language);

    /**
     * Starts a download; the listener is told how it went.
     */
    void startDownloadTermsConfig(TermsConfigControllerListener listener);

    interface TermsConfigControllerListener
    {
        void termsDownloaded(TermsConfig termsConfig);

        void termsDownloadFailed(String reason);
    }
}
