/*
 * Fetches offer data and each offer's image, using cached copies where it can, and reports
 * progress to a weakly held listener. startDownload checks its input, then does one of three
 * things: keeps offerData it already holds, loads it from the cache, or asks the offer data
 * controller to download it on a background thread. The controller answers through
 * offerDataDownloaded or offerDataDownloadFailed. On success the offers are filtered, cached,
 * reordered by a list provider, and the country code is saved. Each offer's image is then taken
 * from the cache or requested from the image client, whose result arrives in downloadFinished.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.listprovider.OfferListProvider;
import com.velteno.liboffers.session.listprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

@EBean
public class OfferDownloadControllerImpl implements OfferDownloadController, OfferImageDataClient.OfferImageDataClientResultHandler, OfferDataController.OfferDataControllerListener {

    /**
     * Allows one first attempt plus two retries: retriesTried goes 0 → 1 → 2 across failures, and
     * the third failure stops retrying.
     */
    private static final int NUM_RETRIES = 2;

    private static final String OFFER_DATA_CACHE_ID = "offerdata";
    private static final String PREFS_NAME = "OfferDownloadController";
    private static final String PREFS_KEY_COUNTRY_CODE = "countryCode";
    private static final String PREFS_KEY_USERID = "UserId";

    /**
     * Starts out holding null so that the listener.get() checks work before startDownload is
     * called. A weak reference does not by itself keep the listener reachable.
     */
    private WeakReference<OfferDownloadControllerListener> listener = new WeakReference<OfferDownloadControllerListener>(null);

    @RootContext
    Context context;

    @Bean
    Cache cache;

    @Bean
    UuidUtils uuidUtils;

    @Bean(OfferImageDataClientImpl.class)
    OfferImageDataClient offerImageDataClient;

    @Bean(OfferDataControllerImpl.class)
    OfferDataController offerDataController;

    /**
     * Set only in offerDataDownloaded. Once it is non-null, later startDownload calls only update
     * the listener, retry count, URL and store type.
     */
    private OfferData offerData;
    /**
     * Lazily loaded copy of the country code saved in shared preferences.
     */
    String countryCode;
    String baseUrl;
    OfferSession.StoreType storeType;
    int retriesTried;

    public void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener theListener) {
        if (baseUrl == null || baseUrl.isEmpty()) throw new IllegalArgumentException("Bad baseUrl");
        if (theListener == null) throw new IllegalArgumentException("Null listener");

        // The listener is replaced before offerData is checked, so all later callbacks go to the
        // newest listener. When data is already held, no callback is fired to it.
        listener = new WeakReference<OfferDownloadControllerListener>(theListener);
        retriesTried = 0;

        this.baseUrl = baseUrl;
        this.storeType = storeType;

        if (offerData == null) {
            OfferData offerDataFromCache = getOfferDataFromCache();
            if (offerDataFromCache == null) {
                OffersLog.d("Offers", "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");
                doDownloadOfferData(baseUrl, storeType);
            } else {
                OffersLog.d("Offers", "Found the OfferData in the cache [OfferData " + offerDataFromCache + "]");
                // Passes false because the data came from the cache, so it is not written back
                // with a new expiry date.
                offerDataDownloaded(offerDataFromCache, false);
            }
        } else {
            OffersLog.d("Offers", "Already got data on startDownload() [controller " + this + "]");
        }
    }

    /**
     * Returns null unless the cached item is an OfferData with a non-null config and a non-null
     * offer list. Any exception while reading counts as a cache miss.
     */
    private OfferData getOfferDataFromCache() {
        Object item = null;
        try {
            item = cache.getCacheItemForId(OFFER_DATA_CACHE_ID);
        } catch (Throwable t) {
            item = null;
            OffersLog.e("Offers", "Exception occured when trying to retrieve offer data from cache: " + t);
        }
        if (item == null) return null;

        OfferData data = null;
        try {
            if (item instanceof OfferData) data = (OfferData) item;
        } catch (Exception e) {
            data = null;
        }

        // A partial entry is rejected because offerDataDownloaded dereferences the config without
        // checking it.
        if (data != null && data.getOfferConfig() != null && data.getOffers() != null) return data;

        return null;
    }

    @Override
    public OfferConfig getCurrentOfferConfig() {
        return offerData == null ? null : offerData.getOfferConfig();
    }

    /**
     * Runs off the UI thread through AndroidAnnotations. Retries from offerDataDownloadFailed come
     * back through this same method.
     */
    @Background
    public void doDownloadOfferData(String baseUrl, OfferSession.StoreType storeType) {
        String bundleId = DeviceUtils.getApplicationName(context);
        OfferDataDownloadParams params = new OfferDataDownloadParams();
        params.baseUrl = baseUrl;
        params.sdk = Config.getCombinedSDKAndAPIString();
        params.screenSize = DeviceUtils.screenBoundsString(context);
        params.bundleId = bundleId;
        params.uname = DeviceUtils.deviceUname(context);
        // getUuid throws IllegalStateException if no UUID can be generated.
        params.userId = getUuid();
        params.setStoreType(storeType);
        // Comes from the last successful download, so it is null on the first run.
        params.countryCode = countryCodeFromPrefs();
        // The controller is configured before startDownload so it uses these parameters. This
        // controller is passed as the listener for the result.
        offerDataController.initWithConfig(params, null);
        offerDataController.startDownload(this);
    }

    /**
     * Requires offerData to be set. A cached offer is reported synchronously through
     * downloadFinished without updating the cache. Any other offer is fetched asynchronously by
     * the image client.
     */
    private void downloadImageDataForOffersIfNeeded() {
        if (offerData == null) throw new IllegalStateException("No this.offerData");
        if (offerData.getOffers() == null) return;
        for (Offer offer : offerData.getOffers()) {
            // The offer id string is the cache key, and it shares the cache with the "offerdata"
            // and "UserId" keys.
            Offer item = getOfferItemFromCache(offer.getId().toString());
            if (item == null) {
                OffersLog.d("Offers", "Starting image data download [URL " + offer.getImage() + "]");
                offerImageDataClient.downloadImageDataForOffer(offer, this);
            } else {
                OffersLog.d("Offers", "Found the offer in the cache [offer " + offer + "]");
                downloadFinished(true, item, false);
            }
        }
    }

    /**
     * Returns null when the item is missing, when reading it throws, or when the stored object is
     * not an Offer.
     */
    private Offer getOfferItemFromCache(String offerId) {
        Object item = null;
        try {
            item = cache.getCacheItemForId(offerId);
        } catch (Throwable t) {
            item = null;
            OffersLog.e("Offers", "Exception occured when trying to retrieve offer item from cache: " + t);
        }
        if (item == null) return null;

        Offer o = null;
        try {
            if (item instanceof Offer) o = (Offer) item;
        } catch (Exception e) {
            o = null;
        }
        return o;
    }


    /**
     * Preferences are read only while the field is null. An absent key or a stored null leaves it
     * null, so they are read again on the next call.
     */
    private String countryCodeFromPrefs() {
        if (countryCode == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.contains(PREFS_KEY_COUNTRY_CODE)) {
                countryCode = prefs.getString(PREFS_KEY_COUNTRY_CODE, null);
            } else {
                countryCode = null;
            }
        }
        return countryCode;
    }

    /**
     * Updates the field and commits the preference synchronously, even when code is null.
     */
    private void setCountryCodeInPrefs(String code) {
        countryCode = code;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_KEY_COUNTRY_CODE, code);
        editor.commit();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------
    // OfferDataController.OfferDataControllerListener methods
    // ---------------------------------------------------------------------------------------------------------------------------------------

    @UiThread
    public void offerDataDownloaded(OfferData theOfferData, boolean updateCache) {
        OffersLog.d("Offers", "Download of offer data succeeded - " + theOfferData);
        // Order matters here. Unsupported offers are removed before caching and shuffling. Cached
        // offers get OfferDownloaded and OfferDataUpdatedWithConfig(null) from the image step
        // before the listener receives the config below.
        this.offerData = theOfferData;
        stripOfferListForUnsupportedOfferTypes(this.offerData.getOffers());
        // The expiry date comes from the downloaded config.
        if (updateCache) cache.replaceCacheItemForId(OFFER_DATA_CACHE_ID, this.offerData, this.offerData.getOfferConfig().defaultExpiryDate());
        setCountryCodeInPrefs(this.offerData.getOfferConfig().getCountryCode());
        shuffleOfferDataWithListProvider(this.offerData);
        downloadImageDataForOffersIfNeeded();
        if (listener.get() != null) listener.get().OfferDataUpdatedWithConfig(theOfferData.getOfferConfig());
    }

    /**
     * Removes offers of types that aren't supported (Interstitials/Samsung/Unknown) from the list
     *
     * @param offers the list of offers to process
     */
    void stripOfferListForUnsupportedOfferTypes(List<Offer> offers) {
        // Removes entries in place through the iterator, so the list passed in must be modifiable.
        if (offers == null || offers.isEmpty()) return;

        Iterator<Offer> iterator = offers.iterator();
        while (iterator.hasNext()) {
            Offer offer = iterator.next();
            switch (offer.getOfferType()) {
                case OFFER_TYPE_INTERSTITIAL:
                case OFFER_TYPE_UNKNOWN:
                case OFFER_TYPE_SAMSUNG:
                    iterator.remove();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reorders the list of offers using the list provider for the configured rotation algorithm
     * @param offerData The offer data object
     */
    void shuffleOfferDataWithListProvider(OfferData offerData) {
        if (offerData == null) throw new IllegalArgumentException("No offerData provided");
        // The provider is chosen by the config's decoded rotation algorithm. If no provider
        // matches, an exception is thrown.
        OfferListProvider listProvider = OfferListProviderFactory.providerForRotationAlgorithm(offerData.getOfferConfig().getDecodedRotationAlgorithm());
        if (listProvider == null) throw new IllegalStateException("Didn't get a provider");
        listProvider.initWithOffers(offerData.getOffers());
        // The provider's ordering replaces the offer list on the same OfferData object.
        offerData.setOffers(listProvider.getOffers());
    }

    @UiThread
    public void offerDataDownloadFailed(String reason) {
        // The listener is told about every failure, including ones that will be retried. With
        // NUM_RETRIES at 2, it can receive up to three failure calls.
        OffersLog.e("Offers", "Failed to download offer data [reason " + reason + "][tried " + retriesTried + "]");
        if (listener.get() != null) listener.get().OfferDownloadControllerFailed("Failed to download offer data [reason " + reason + "][tried " + retriesTried + "]");
        if (retriesTried < NUM_RETRIES) {
            retriesTried++;
            OffersLog.d("Offers", "Retrying download...");
            doDownloadOfferData(baseUrl, storeType);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------
    // OfferImageDataClient.OfferImageDataClientResultHandler methods
    // ---------------------------------------------------------------------------------------------------------------------------------------

    public void downloadFinished(boolean success, Offer offer, boolean updateCache) {
        // Success is decided by whether bitmap data is present, not by the success flag. A cached
        // offer without bitmap data is therefore logged as a failure.
        if (offer.getBitmapData() != null) {
            OffersLog.d("Offers", "Image download finished [URL " + offer.getImage() + "]");
            if (updateCache) cache.replaceCacheItemForId(offer.getId().toString(), offer, offer.defaultExpiryDate());
            if (listener.get() != null) listener.get().OfferDownloaded(offer);
            // Also signal a data update, without a config
            if (listener.get() != null) listener.get().OfferDataUpdatedWithConfig(null);
        } else {
            OffersLog.e("Offers", "Failed to download image [URL " + offer.getImage() + "]");
        }
    }

    /**
     * The UUID is stored in the cache under the "UserId" key, not in shared preferences. A
     * non-String item throws ClassCastException, which is swallowed and treated as missing. A new
     * UUID is then generated and cached until uuidUtils' expiry date, so the same id is reused
     * until it expires.
     */
    private String getUuid() {
        String uuid = null;
        try {
            Object item = cache.getCacheItemForId(PREFS_KEY_USERID);
            if (item != null) uuid = (String)item;
        } catch (Throwable t) {}
        if (uuid != null) {
            OffersLog.d("Offers", "Using UUID from cache: " + uuid);
        } else {
            uuid = uuidUtils.generateUuid();
            if (uuid == null) throw new IllegalStateException("Failed to obtain UUID");
            try {
                cache.replaceCacheItemForId(PREFS_KEY_USERID, uuid, uuidUtils.defaultUUIDExpiryDate());
            } catch (Throwable t) {}
            OffersLog.d("Offers", "Using new UUID: " + uuid);
        }
        return uuid;
    }
}
