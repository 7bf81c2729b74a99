/*
 * Mutable holder of the string parameters for an offer data download, with one setter that turns
 * an OfferSession.StoreType into its store name.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;

public final class OfferDataDownloadParams
{
    public String baseUrl;
    
    public String uname;
    public String userId;
    public String bundleId;
    public String countryCode;
    public String screenSize;
    public String sdk;
    public String storeType;
    
    public void setStoreType(OfferSession.StoreType storeType)
    {
        // Any StoreType constant other than the three mapped ones throws IllegalStateException,
        // and a null argument fails at the switch with NullPointerException.
        switch (storeType) {
        case STORE_TYPE_GOOGLE_PLAY:
            this.storeType = "googleplay";
            break;
        case STORE_TYPE_AMAZON:
            this.storeType = "amazon";
            break;
        case STORE_TYPE_SAMSUNG:
            this.storeType = "samsung";
            break;
        default:
            throw new IllegalStateException("Unrecognised store type");
        }
    }
}
