/*
 * Maps a rotation algorithm to the provider that supplies offers for it. Only WEIGHTED_RANDOM gets
 * its own provider, and every other value, including UNKNOWN, falls back to the ordered-list
 * provider.
 */
package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.OfferConfig;

public class OfferListProviderFactory {

    public static OfferListProvider providerForRotationAlgorithm(OfferConfig.RotationAlgorithm rotationAlgorithm) {
        OfferListProvider provider;

        // A null algorithm throws NullPointerException here, because a switch on an enum reference
        // calls ordinal() on it.
        switch (rotationAlgorithm) {
            case UNKNOWN:
                provider = new OrderedListOfferListProvider();
                break;
            case ORDERED_LIST:
                provider = new OrderedListOfferListProvider();
                break;
            case ROUND_ROBIN:
                provider = new OrderedListOfferListProvider();
                break;
            case COMPLETELY_RANDOM:
                provider = new OrderedListOfferListProvider();
                break;
            case WEIGHTED_RANDOM:
                provider = new WeightedRandomOfferListProvider();
                break;

            default:
                provider = new OrderedListOfferListProvider();
                break;
        }

        return provider;
    }
}
