package com.velteno.libterms;

/**
 * How the game complies with the self-regulation rules; decides, with the pre-COPPA flag,
 * whether terms acceptance and the age gate are needed.
 */
public enum TermsComplianceLevel
{
    TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT,
    TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,
    TERMS_COMPLIANCE_LEVEL_AGE_GATED
}
