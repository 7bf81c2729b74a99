package com.velteno.libterms;

/**
 * Receives the outcome of the terms check.
 */
public interface TermsListener
{
    /** The user may play: the terms are accepted and the age criteria are met */
    void ageVerificationCriteriaMet();

    /** The user accepted, but is under the age the game requires */
    void ageVerificationCriteriaNotMet();

    /** The terms dialog needs to be shown (see Terms.intentForTermsDialogActivity) */
    void ageVerificationPendingDialogDisplay();
}
