/*
 * Keeps the two concrete analytics posters and, whenever the offer configuration changes, chooses
 * which of them the shared AnalyticsPosterProxy forwards events to. Callers only ever get the
 * proxy, from either getter, so the active posters can be swapped under them. Until the first
 * configuration arrives the proxy holds no posters, so events are dropped, except session start,
 * which the proxy keeps pending.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.ArrayList;
import java.util.List;

@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {

    // -- DI -------------------------------

    @RootContext
    Context rootContext;

    @Bean(GoogleAnalyticsPoster.class)
    AnalyticsPoster googleAnalyticsPoster;

    @Bean(ConversionAnalyticsPoster.class)
    AnalyticsPoster conversionAnalyticsPoster;

    @Bean(ConversionControllerImpl.class)
    ConversionController conversionController;

    @Bean
    AnalyticsPosterProxy posterProxy;

    @Bean
    UuidUtils uuidUtils;

    // -- Internal -------------------------

    List<AnalyticsPoster> bigPosterList;
    OfferConfig currentOfferConfig;

    @AfterInject
    void afterInject() {
        // Candidate posters in forwarding order; each config update filters this list rather than
        // building new posters.
        this.bigPosterList = new ArrayList<AnalyticsPoster>(2);
        this.bigPosterList.add(this.googleAnalyticsPoster);
        this.bigPosterList.add(this.conversionAnalyticsPoster);

        // The proxy starts with no posters, so it holds back any session start until the first
        // config selects some.
        this.posterProxy.setPosterImpls(new ArrayList<AnalyticsPoster>(0));
    }

    // -- Public --------------------------

    public AnalyticsPoster getAnalyticsPoster() {
        return this.posterProxy;
    }

    public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
        return this.posterProxy;
    }

    // -- OfferConfigUpdateObserver -----------------

    @Override
    public void offerConfigUpdated(OfferConfig offerConfig) {
        // The first call always rebuilds because no config is stored yet; later calls rebuild only
        // when the telemetry streams differ by equals. When they match, the posters keep the
        // config they were initialised with.
        if (currentOfferConfig != null && currentOfferConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams())) {
            // same as before, no need to reinit
            currentOfferConfig = offerConfig;
        } else {
            // different set of posters, reinit
            currentOfferConfig = offerConfig;

            List<AnalyticsPoster> supportedList;
            supportedList = new ArrayList<AnalyticsPoster>(this.bigPosterList.size());

            OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig ["+ offerConfig.getTelemetryStreams() +"]");

            for (AnalyticsPoster poster : this.bigPosterList) {
                // Each poster decides from the config whether it is active; inactive ones get no
                // init call and receive no events.
                if (poster.isActivatedByOfferConfig(offerConfig)) {
                    supportedList.add(poster);

                    if (poster instanceof ConversionAnalyticsPoster) {
                        ((ConversionAnalyticsPoster) poster).init(conversionController, this.posterProxy);
                    } else if (poster instanceof GoogleAnalyticsPoster) {
                        GoogleAnalytics ga = GoogleAnalytics.getInstance(rootContext);
                        ((GoogleAnalyticsPoster) poster).init(currentOfferConfig, rootContext, ga);
                    }
                }
            }

            // Swapping the list also replays a pending session start, and the availability event
            // is logged after the swap so it reaches the newly chosen posters.
            this.posterProxy.setPosterImpls(supportedList);
            this.posterProxy.logAdvertisingIdAvailabilityEvent();
        }
    }
}
