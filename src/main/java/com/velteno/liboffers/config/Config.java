package com.velteno.liboffers.config;

public class Config
{
	private Config()
	{
		
	}
	
	public static final String TARGET_NAME = "offers";
	
	/**
	 * The SDK version
	 */
	public static final String SDK_VERSION = "2.6";

	/**
	 * The offers API version.
	 */
	public static final String OFFERS_API_VERSION = "1.5";

	/**
	 * The path prefix that is just after the base url used within requests
	 */
	public static final String OFFERS_API_NAME = "offersapi";

	public static final String SDK_BUILD_NUMBER = "443";
	public static final String DEFAULT_CHARSET = "UTF-8";
	
	/**
	 * The server from which the app fetches and displays offers, stored URL-encoded.
	 */
	public static final String OFFERS_SERVER = "http%3A%2F%2Foffers-server.example";
	public static final String OFFERS_SERVER_FALLBACK = "http://offers-server.example";

	/**
	 * The base conversion tracking server.
	 */
	public static final String CONVERSION_SERVER = "http://tracker-server.example:8080/ConversionTracker/";
	
	public static String getSDKString()
	{
		return TARGET_NAME + "-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER;
	}
	
	public static String getOffersAPIString()
	{
		return Config.OFFERS_API_NAME + "-" + Config.OFFERS_API_VERSION;
	}
	
	public static String getCombinedSDKAndAPIString()
	{
		String sdkString = Config.getSDKString();
		String apiString = Config.getOffersAPIString();
		String offerString = sdkString.toLowerCase() + "," + apiString.toLowerCase();
		return offerString;
	}
}
