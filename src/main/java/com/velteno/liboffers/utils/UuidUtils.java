/*
 * Holds a random identifier created once per object and looks up the Google Play advertising
 * identifier. It also gives an expiry date a fixed span ahead of the current time. The advertising
 * id is fetched again on each request and is null when the lookup fails or the user has limited ad
 * tracking.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

import java.util.Date;
import java.util.UUID;

@EBean(scope = Scope.Singleton)
public class UuidUtils {

    public static final String LOG_TAG = "Offers";

    /**
     * 62208000000 ms is 720 days: 62208000000 / 86400000 = 720.
     */
    public static Long DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS = 62208000000L;

    @RootContext
    Context context;

    String uuid;

    String idfa;

    public String generateUuid() {

        // The identifier is created on the first call and then reused, so repeated calls on one
        // object return the same value.
        if (uuid == null)
            uuid = UUID.randomUUID().toString();

        return uuid;
    }

    public Date defaultUUIDExpiryDate() {
        Date defaultExpiry = new Date();
        // Adds 720 days to the current time when the method is called.
        defaultExpiry.setTime(defaultExpiry.getTime() + UuidUtils.DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS);
        return defaultExpiry;
    }

    public String advertisingIdentifier() {
        // Runs the lookup every time, so the result reflects the current tracking setting.
        cacheAdvertisingIdentifier();
        return idfa;
    }

    public void cacheAdvertisingIdentifier() {

        // Cleared first, so a failed lookup or limited tracking leaves null and never a stale id.
        idfa = null;

        AdvertisingIdClient.Info adInfo = null;

        try {
            adInfo  = AdvertisingIdClient.getAdvertisingIdInfo(context);

        } catch (Throwable t) {

            // Google Play services could not provide an advertising id.
            Log.w(LOG_TAG, "Failed to obtain advertiser id from Google Play Services: " + t);
        }

        // adInfo stays null if the call above threw.
        if (adInfo != null) {
            if (!adInfo.isLimitAdTrackingEnabled()) {
                idfa = adInfo.getId();
                Log.d(LOG_TAG, "Advertising id: " + idfa);
            } else {
                // User has limited ad tracking.
                Log.d(LOG_TAG, "Advertising id disabled");
            }
        }
    }
}
