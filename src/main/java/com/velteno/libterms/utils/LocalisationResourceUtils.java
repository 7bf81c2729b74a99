package com.velteno.libterms.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velteno.libterms.model.TermsConfig;

public final class LocalisationResourceUtils
{
	private LocalisationResourceUtils()
	{
	}

	/**
	 * The text of the "I accept" label: the package's velteno_termsAcceptText with the names of the
	 * terms of service, privacy policy and EULA put in, each a link to its text in the terms config
	 * when the config has one.
	 */
	public static String getTermsString(TermsConfig termsConfig, Context context, String packageName)
	{
		String terms = link(getString(context, packageName, "velteno_termsOfService"), termsConfig == null ? null : termsConfig.getTermsOfService());
		String privacy = link(getString(context, packageName, "velteno_privacyPolicy"), termsConfig == null ? null : termsConfig.getPrivacyPolicy());
		String eula = link(getString(context, packageName, "velteno_eula"), termsConfig == null ? null : termsConfig.getEula());
		return String.format(getString(context, packageName, "velteno_termsAcceptText"), terms, privacy, eula);
	}

	private static String link(String name, String url)
	{
		return StringUtils.isBlank(url) ? name : "<a href=\"" + TextUtils.htmlEncode(url) + "\">" + name + "</a>";
	}

	private static String getString(Context context, String packageName, String name)
	{
		int id = context.getResources().getIdentifier(name, "string", packageName);
		if (id == 0)
		{
			throw new IllegalStateException("Missing string resource " + name + " (package " + packageName + ")");
		}
		return context.getString(id);
	}
}
