/*
 * Serializable holder that pairs a list of offers with one global OfferConfig, read from JSON by
 * Jackson, which skips unknown properties.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferData implements Serializable {

    private static final long serialVersionUID = -4897836351923843982L;

    /** List of all offers */
    private List<Offer> offers = new ArrayList<Offer>();

    /** Global offer configuration */
    private OfferConfig offerConfig = new OfferConfig();

    @Override
    public String toString() {
        String offersString = "offers: none";
        String offerConfigString = "offerConfig: " + offerConfig;

        // A null or empty list keeps the default "offers: none" text.
        if (offers != null && offers.size() > 0) {
            offersString = "offers: " + Arrays.toString(offers.toArray());
        }

        // The config part comes first, and a carriage return separates it from the offers part.
        return offerConfigString + "\r" + offersString;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    /**
     * The given reference is stored as it is, so offers may be set to null, and toString allows
     * for that.
     */
    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public OfferConfig getOfferConfig() {
        return offerConfig;
    }

    public void setOfferConfig(OfferConfig offerConfig) {
        this.offerConfig = offerConfig;
    }
}
