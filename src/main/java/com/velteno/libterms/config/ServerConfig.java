package com.velteno.libterms.config;

public final class ServerConfig
{
    private ServerConfig()
    {
    }

    public static final String TARGET_NAME = "terms";

    /** The SDK version */
    public static final String SDK_VERSION = "2.6";

    public static final String SDK_BUILD_NUMBER = "443";

    /** The terms API name and version */
    public static final String TERMS_API_NAME = "termsapi";
    public static final String TERMS_API_VERSION = "1.0";

    /** The age used when the terms config gives none */
    public static final int GLOBAL_MINIMUM_AGE = 13;

    /** The lockdown after an under-age accept, when the terms config gives none */
    public static final int GLOBAL_DEFAULT_WAIT_TIME_SECONDS = 60;

    public static String getCombinedSDKAndAPIString()
    {
        String sdkString = TARGET_NAME + "-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER;
        String apiString = TERMS_API_NAME + "-" + TERMS_API_VERSION;
        return sdkString.toLowerCase() + "," + apiString.toLowerCase();
    }
}
