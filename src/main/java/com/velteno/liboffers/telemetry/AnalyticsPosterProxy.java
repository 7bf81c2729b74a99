/*
 * Fans each AnalyticsPoster call out to every poster in its current list, in list order, after
 * writing a debug log line. It also serves as the OfferGuiTelemetryHandler by mapping those
 * callbacks onto the offer log methods. The list is replaced through setPosterImpls, and a null or
 * empty list drops events silently. Session start is the only event held back: with no posters it
 * sets a flag, and the next setPosterImpls replays it once.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.List;

@EBean
public class AnalyticsPosterProxy implements AnalyticsPoster, OfferGuiTelemetryHandler {

    /**
     * Starts empty, so until setPosterImpls runs every event is dropped and a session start is
     * held.
     */
    List<AnalyticsPoster> posterList = new ArrayList<AnalyticsPoster>(3);
    /**
     * Set only by logSessionStartEvent when there is nowhere to send the event; cleared by
     * setPosterImpls.
     */
    boolean pendingSessionStartEvent = false;

    // -- Public --------

    public void setPosterImpls(List<AnalyticsPoster> implList) {
        // The given list is held as is, so later changes by its owner change which posters receive
        // events.
        this.posterList = implList;

        // The flag is cleared before the replay, so if the new list is null or empty the replay
        // sets it again and the event stays pending for the next swap.
        if (this.pendingSessionStartEvent) {
            this.pendingSessionStartEvent = false;
            logSessionStartEvent();
        }
    }

    // -- Implements AnalyticsPoster

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) { throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations"); }

    /**
     * Every offer method builds its log line from offer.getName(), so a null offer throws before
     * any poster is called.
     */
    @Override
    public void logDisplayEventForOffer(Offer offer, int selectionCount) {
        OffersLog.d("Offers", "PostController - logDisplayEventForOffer [idx " + selectionCount + "][offer " + offer.getName() + "]");

        // A null list only skips forwarding; the log line above is written either way.
        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logDisplayEventForOffer(offer, selectionCount);
            }
        }
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, int selectionCount) {
        OffersLog.d("Offers", "PostController - logReleaseEventForOffer [idx " + selectionCount + "][offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logReleaseEventForOffer(offer, selectionCount);
            }
        }
    }

    @Override
    public void logCloseEventForOffer(Offer offer, int selectionCount) {
        OffersLog.d("Offers", "PostController - logCloseEventForOffer [idx " + selectionCount + "][offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logCloseEventForOffer(offer, selectionCount);
            }
        }
    }

    /**
     * The selectionCount is passed on unchanged, so posters see the same position the GUI reported
     * through offerWasActivatedWithIndex.
     */
    @Override
    public void logActivateEventForOffer(Offer offer, int selectionCount) {
        OffersLog.d("Offers", "PostController - logActivateEventForOffer [idx " + selectionCount + "][offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logActivateEventForOffer(offer, selectionCount);
            }
        }
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, int selectionCount) {
        OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [idx " + selectionCount + "][offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logAppstoreOpenEventForOffer(offer, selectionCount);
            }
        }
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, int selectionCount) {
        OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [idx " + selectionCount + "][offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logWebpageOpenEventForOffer(offer, selectionCount);
            }
        }
    }

    /**
     * Interstitial events carry only the offer, with no selection count.
     */
    @Override
    public void logInterstitialOpenEventForOffer(Offer offer) {
        OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logInterstitialOpenEventForOffer(offer);
            }
        }
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer) {
        OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logInterstitialCloseEventForOffer(offer);
            }
        }
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer) {
        OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logInterstitialClickThruEventForOffer(offer);
            }
        }
    }

    /**
     * GUI-level events carry no arguments and are forwarded to each poster in turn.
     */
    @Override
    public void logDisplayEventForGUI() {
        OffersLog.d("Offers", "PostController - logDisplayEventForGUI");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logDisplayEventForGUI();
            }
        }
    }

    @Override
    public void logCloseEventForGUI() {
        OffersLog.d("Offers", "PostController - logCloseEventForGUI");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logCloseEventForGUI();
            }
        }
    }

    /**
     * The url is only concatenated into the log here, so a null one logs as null and is passed on
     * unchanged.
     */
    @Override
    public void logEmbedOpenForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logEmbedOpenForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logEmbedCloseForUrl(url);
            }
        }
    }

    /**
     * gId is passed on as given; the log labels it gameId.
     */
    @Override
    public void logEmbedActivateForGameId(String gId) {
        OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + gId + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logEmbedActivateForGameId(gId);
            }
        }
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logEmbedActivateForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedActivateForFacebook() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logEmbedActivateForFacebook();
            }
        }
    }

    @Override
    public void logEmbedActivateForTwitter() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logEmbedActivateForTwitter();
            }
        }
    }

    /**
     * Unlike the other events, this one is deferred rather than dropped when there are no posters.
     */
    @Override
    public void logSessionStartEvent() {
        OffersLog.d("Offers", "PostController - logSessionStartEvent");

        // Both a null and an empty list defer. The flag holds one pending event, so several starts
        // logged before any posters arrive are replayed as a single start.
        if (this.posterList == null || this.posterList.isEmpty()) {
            this.pendingSessionStartEvent = true;
        } else {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logSessionStartEvent();
            }
        }
    }

    /**
     * sourceId is forwarded as given to every poster.
     */
    @Override
    public void logPurchaseConversionEventWithSourceId(String sourceId) {
        OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithSourceId [src " + sourceId + "]");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logPurchaseConversionEventWithSourceId(sourceId);
            }
        }
    }

    /**
     * Forwards without a log line, unlike the event methods.
     */
    @Override
    public void flushEvents() {
        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.flushEvents();
            }
        }
    }

    // -- Implements OfferGuiTelemetryHandler

    @Override
    public void offerWasDisplayedWithIndex(Offer offer, Integer index) {
        // The Integer index is unboxed to int here, so a null index throws NullPointerException
        // before anything is logged.
        logDisplayEventForOffer(offer, index);
    }

    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        logReleaseEventForOffer(offer, index);
    }

    /**
     * Each GUI callback maps to the matching offer log method with the same index.
     */
    @Override
    public void offerWasActivatedWithIndex(Offer offer, Integer index) {
        logActivateEventForOffer(offer, index);
    }

    @Override
    public void offerWasClosedWithIndex(Offer offer, Integer index) {
        logCloseEventForOffer(offer, index);
    }

    /**
     * The controller calls this right after it swaps the poster list; with no posters the event is
     * dropped, not held like session start.
     */
    @Override
    public void logAdvertisingIdAvailabilityEvent() {
        OffersLog.d("Offers", "PostController - logAdvertisingIdAvailabilityEvent");

        if (this.posterList != null) {
            for (AnalyticsPoster poster : this.posterList) {
                poster.logAdvertisingIdAvailabilityEvent();
            }
        }
    }

}
