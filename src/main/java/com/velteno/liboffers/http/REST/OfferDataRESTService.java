/*
 * Contract for a client, set up with a base URL, that downloads offer data for user, device and
 * store details.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.OfferDataContainer;

public interface OfferDataRESTService {

    public void initialiseWithURL(String baseURL);

    public OfferDataContainer downloadOfferData(String uname, String userid, String bundleId, String countryCode, String screenSize, String sdkVersion, String storeType);

}
