/*
 * Holds the settings of a terms screen as a serializable bean: the texts of the terms of service,
 * EULA and privacy policy, a terms version, the acceptance and re-acceptance flags, a required
 * age, a country code and an age failure wait time. Every field is a boxed type with no default,
 * so each getter returns null until its setter is called, and no setter checks its value. toString
 * lists all nine fields for logging.
 */
package com.velteno.libterms.model;

import java.io.Serializable;

public final class TermsConfig implements Serializable
{
	/**
	 * Fixed so serialized instances still deserialize after recompiling; changing it makes
	 * previously stored forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -3808514345647651929L;
	
	//Terms of service
	private String termsOfService;

	//EULA
	private String eula;
	
	//Privacy Policy
	private String privacyPolicy;
	
	//Terms version
	private Integer version;
	
	//"true" if user should've re-accepted the Terms
	private Boolean requiresReaccept;
	
	// this is the age required to accept the terms
	private Integer ageRequired;
	
	private String countryCode;
	
	// if the user should be made to aceept the terms
	private Boolean requiresTermsAccept;
	
	// age restriction failure wait time
	private Integer ageFailureWaitTime;

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Text fields are wrapped in single quotes and numbers and flags are not, so an unset eula
		// prints as eula='null' while an unset version prints as version=null; the full document
		// texts appear in the output.
		final StringBuilder sb = new StringBuilder("TermsConfig{");
		sb.append("termsOfService='").append(termsOfService).append('\'');
		sb.append(", eula='").append(eula).append('\'');
		sb.append(", privacyPolicy='").append(privacyPolicy).append('\'');
		sb.append(", version=").append(version);
		sb.append(", requiresReaccept=").append(requiresReaccept);
		sb.append(", ageRequired=").append(ageRequired);
		sb.append(", countryCode='").append(countryCode).append('\'');
		sb.append(", requiresTermsAccept=").append(requiresTermsAccept);
		sb.append(", ageFailureWaitTime=").append(ageFailureWaitTime);
		sb.append('}');
		return sb.toString();
	}


	public String getTermsOfService()
	{
		return termsOfService;
	}
	
	public void setTermsOfService(String termsOfService)
	{
		this.termsOfService = termsOfService;
	}
	
	public String getEula()
	{
		return eula;
	}
	
	public void setEula(String eula)
	{
		this.eula = eula;
	}
	
	public String getPrivacyPolicy()
	{
		return privacyPolicy;
	}
	
	public void setPrivacyPolicy(String privacyPolicy)
	{
		this.privacyPolicy = privacyPolicy;
	}
	
	public Integer getVersion()
	{
		return version;
	}
	
	public void setVersion(Integer version)
	{
		this.version = version;
	}
	
	/**
	 * Unboxing a null result, as in if (getRequiresReaccept()), throws NullPointerException.
	 */
	public Boolean getRequiresReaccept()
	{
		return requiresReaccept;
	}

	public void setRequiresReaccept(Boolean requiresReaccept)
	{
		this.requiresReaccept = requiresReaccept;
	}

	public Integer getAgeRequired()
	{
		return ageRequired;
	}

	public void setAgeRequired(Integer ageRequired)
	{
		this.ageRequired = ageRequired;
	}

	public String getCountryCode()
	{
		return countryCode;
	}
	
	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public Boolean getRequiresTermsAccept()
	{
		return requiresTermsAccept;
	}
	
	public void setRequiresTermsAccept(Boolean requiresTermsAccept)
	{
		this.requiresTermsAccept = requiresTermsAccept;
	}
	
	public Integer getAgeFailureWaitTime()
	{
		return ageFailureWaitTime;
	}
	
	public void setAgeFailureWaitTime(Integer ageFailureWaitTime)
	{
		this.ageFailureWaitTime = ageFailureWaitTime;
	}
}
