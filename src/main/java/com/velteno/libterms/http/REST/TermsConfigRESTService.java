/*
 * Callers set the base path with initialiseWithURL before calling downloadConfig, which sends the
 * client's country, version, app, age and compliance details and returns a TermsConfig.
 */
package com.velteno.libterms.http.REST;

import com.velteno.libterms.model.TermsConfig;

/**
 * Access point for downloading configuration from the backend.
 */
public interface TermsConfigRESTService {

    void initialiseWithURL(String restServicePath);

    TermsConfig downloadConfig(String countryCode, Integer currentVersion, String sdkVersion, String appId, String platform, Boolean preCOPPA, Integer ageWhenAccepted, String complianceLevelString, String defaultLanguageIso2);

}
