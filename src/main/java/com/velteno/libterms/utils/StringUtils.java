package com.velteno.libterms.utils;

public final class StringUtils
{
	private StringUtils()
	{
	}

	/**
	 * @return true if the string is null, empty or only white space
	 */
	public static boolean isBlank(String string)
	{
		return string == null || string.trim().isEmpty();
	}
}
