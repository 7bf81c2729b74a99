/*
 * Turns an activated offer into an external ACTION_VIEW launch, chosen by the offer's type: a
 * Google Play page, an Amazon store page or a web URL. activateOffer dispatches by type; each
 * opener builds a URL, starts it through openUrlIntent with the injected root context, then logs
 * an analytics event tagged with the "index" from the details map, if a poster has been set. Any
 * Throwable raised during activation is logged, not rethrown. isDialogRequiredForOffer is separate
 * and only tells callers whether an href offer calls for an open-URL dialog.
 */
package com.velteno.liboffers.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.HashMap;

@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {

    private static final String LOG_TAG = "OfferActivationHandlerImpl";


    private static final String URL_CRYSTAL_PREFIX = "crystal-http";
    private static final String URL_OFFERS_PREFIX = "offers-http";
    private static final String URL_HTTP_PREFIX = "http";

    /**
     * Injected by the annotation framework; every launch goes through this context.
     */
    @RootContext
    Context context;

    /**
     * Optional, set through setAnalyticsPoster; while null, offers still open but no analytics
     * event is logged.
     */
    private AnalyticsPoster analyticsPoster;

    private void openGooglePlayStoreForOffer(Offer offer, HashMap<String, Object> detailsDictionary) {
        try {
            // attempt open Google Play link for device
            openUrlIntent("market://details?id=" + offer.getTargetBundleId());
        } catch (ActivityNotFoundException e) {
            // Google Play Store was not available, so open  public URL format instead
            openUrlIntent("http://play.google.com/store/apps/details?id=" + offer.getTargetBundleId());
        }

        if (analyticsPoster != null) {
            // The index defaults to 0 when the details map has no "index" key.
            Integer dataIndex = 0;
            if (detailsDictionary.containsKey("index")) {
                dataIndex = (Integer) detailsDictionary.get("index");
            }
            analyticsPoster.logAppstoreOpenEventForOffer(offer, dataIndex);
        }
    }

    private void openAmazonStoreForOffer(Offer offer, HashMap<String, Object> detailsDictionary) {
        try {
            // attempt open Amazon Store app first
            // Open Amazon from a click inside an app to  a product detail page
            openUrlIntent("amzn://apps/android?p=" + offer.getTargetBundleId());
        } catch (android.content.ActivityNotFoundException anfe) {
            //Otherwise open Amazon URL
            // Amazon Android appstore can be launched from a browser by opening an
            // Amazon product detail page.
            openUrlIntent("http://www.amazon.com/gp/mas/dl/android?p=" + offer.getTargetBundleId());
        }

        if (analyticsPoster != null) {
            Integer dataIndex = 0;
            if (detailsDictionary.containsKey("index")) {
                dataIndex = (Integer) detailsDictionary.get("index");
            }
            analyticsPoster.logAppstoreOpenEventForOffer(offer, dataIndex);
        }
    }

    private void openUrlIntent(String urlString) {
        OffersLog.d("Offers", "Opening external URL: " + urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        // Lets startActivity succeed when the root context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openUrlOffer(Offer offer, HashMap<String, Object> detailsDictionary) {

        String urlString = offer.getHref();

        // The exception is caught and logged by activateOffer, so an href offer with no URL simply
        // does nothing.
        if( urlString == null || urlString.isEmpty() ) throw new IllegalArgumentException("Invalid url specified for openURL");

        // If an offer's HREF is prefixed with 'crystal-' or 'offers-',
        // this prefix is stripped, and the rest of the URL is used.
        // If prefix isn't found, the URL is used directly
        urlString = urlString.replaceFirst("^" + URL_CRYSTAL_PREFIX, URL_HTTP_PREFIX);
        // Runs after the crystal rewrite; since each pattern is anchored at the start and the
        // result then begins with "http", at most one of the two rewrites applies.
        urlString = urlString.replaceFirst("^" + URL_OFFERS_PREFIX, URL_HTTP_PREFIX);

        openUrlIntent(urlString);

        if (analyticsPoster!=null) {
            Integer dataIndex = 0;
            if (detailsDictionary.containsKey("index")) {
                dataIndex = (Integer)detailsDictionary.get("index");
            }
            analyticsPoster.logWebpageOpenEventForOffer(offer, dataIndex);
        }
    }

    public void activateOffer(Offer offer, HashMap<String, Object> detailsDictionary) {
        try {
            // Types other than the three handled fall to default and do nothing.
            switch (offer.getOfferType()) {
                case OFFER_TYPE_GOOGLEPLAY:
                    openGooglePlayStoreForOffer(offer, detailsDictionary);
                    break;
                case OFFER_TYPE_AMAZON:
                    openAmazonStoreForOffer(offer, detailsDictionary);
                    break;
                case OFFER_TYPE_HREF:
                    openUrlOffer(offer, detailsDictionary);
                    break;
                default:
                    break;
            }
        } catch(Throwable t)
        {
            OffersLog.e(LOG_TAG, "Failed to activate offer - " + offer);
            OffersLog.e(LOG_TAG, "Error: " + t.getLocalizedMessage());
        }
    }

    public DialogType isDialogRequiredForOffer(Offer offer) {
        DialogType offerDialogType = DialogType.DIALOG_TYPE_NOT_REQUIRED;
        if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF && offer.getHref() != null) {
            if (offer.getHref().startsWith(URL_CRYSTAL_PREFIX) ||  // "crystal-http"
                offer.getHref().startsWith(URL_OFFERS_PREFIX) ||   // "offers-http"
                offer.getHref().startsWith(URL_HTTP_PREFIX)  )     // "http"
            {
                offerDialogType = DialogType.DIALOG_TYPE_OPEN_URL;
            }
        }
        return offerDialogType;
    }

    public void setAnalyticsPoster(AnalyticsPoster poster) {
        analyticsPoster = poster;
    }

}
