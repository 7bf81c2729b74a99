/*
 * Contract for one analytics backend, where each method records one kind of event; the proxy and
 * the concrete posters both implement it so calls can be fanned out.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

public interface AnalyticsPoster {

    /**
     * The controller asks concrete posters this to choose the active set; the proxy throws if
     * asked.
     */
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig);

    // -- Offers ---------------------
    public void logDisplayEventForOffer(Offer offer, int selectionCount);

    public void logReleaseEventForOffer(Offer offer, int selectionCount);

    public void logCloseEventForOffer(Offer offer, int selectionCount);

    public void logActivateEventForOffer(Offer offer, int selectionCount);

    public void logAppstoreOpenEventForOffer(Offer offer, int selectionCount);

    public void logWebpageOpenEventForOffer(Offer offer, int selectionCount);

    // -- Interstitial ------------
    public void logInterstitialOpenEventForOffer(Offer offer);

    public void logInterstitialCloseEventForOffer(Offer offer);

    public void logInterstitialClickThruEventForOffer(Offer offer);

    // -- GUI -----------------------------
    public void logDisplayEventForGUI();

    public void logCloseEventForGUI();

    // -- Embedded content --------------
    public void logEmbedOpenForUrl(String url);

    public void logEmbedCloseForUrl(String url);

    public void logEmbedActivateForUrl(String url);

    public void logEmbedActivateForFacebook();

    public void logEmbedActivateForTwitter();

    public void logEmbedActivateForGameId(String gId);

    // -- Not tied to an offer or action --------------
    public void logSessionStartEvent();

    /**
     * Fired by the controller right after each change of the active poster set.
     */
    public void logAdvertisingIdAvailabilityEvent();

    /**
     * The proxy names this parameter sourceId and passes it through unchanged.
     */
    public void logPurchaseConversionEventWithSourceId(String productId);

    /**
     * The proxy forwards this without logging it.
     */
    public void flushEvents();
}
