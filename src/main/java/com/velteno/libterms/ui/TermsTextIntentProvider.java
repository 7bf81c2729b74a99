package com.velteno.libterms.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.libterms.model.TermsConfig;

/**
 * Gives the VIEW intents that open the texts (links) of a terms config.
 */
public class TermsTextIntentProvider
{
    private final TermsConfig termsConfig;

    /**
     * @param termsConfig the stored terms config, or null if none has been downloaded yet
     * @param context the caller's context
     * @param resourcePackageName the package of the Terms resources
     */
    public TermsTextIntentProvider(TermsConfig termsConfig, Context context, String resourcePackageName)
    {
        this.termsConfig = termsConfig;
    }

    public Intent intentForTermsOfService()
    {
        return intentForText(termsConfig == null ? null : termsConfig.getTermsOfService());
    }

    public Intent intentForPrivacyPolicy()
    {
        return intentForText(termsConfig == null ? null : termsConfig.getPrivacyPolicy());
    }

    public Intent intentForEndUserLicenseAgreement()
    {
        return intentForText(termsConfig == null ? null : termsConfig.getEula());
    }

    /**
     * @return a VIEW intent for the text, or null when there is no text
     */
    private static Intent intentForText(String text)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
