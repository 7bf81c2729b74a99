package com.velteno.libterms;

import android.content.Intent;

/**
 * The Terms SDK: checks on creation whether terms acceptance and the age gate are needed,
 * and gives the intents that show the terms dialog and the terms texts.
 */
public interface Terms
{
    /**
     * @return the intent that starts the terms dialog activity
     */
    Intent intentForTermsDialogActivity();

    /**
     * @return a VIEW intent for the terms of service
     */
    Intent intentForTermsOfService();

    /**
     * @return a VIEW intent for the privacy policy
     */
    Intent intentForPrivacyPolicy();

    /**
     * @return a VIEW intent for the end user licence agreement
     */
    Intent intentForEndUserLicenseAgreement();
}
