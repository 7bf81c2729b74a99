/*
 * Turns a stored list of offers into a random ordering in which each distinct offer appears once,
 * and a higher weighted priority makes an offer likelier to land early. initWithOffers keeps the
 * list. getOffers then asks randomIndexForOffers for a weighted index into that list and keeps
 * only offers not yet taken, until every distinct offer is placed.
 */
package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class WeightedRandomOfferListProvider implements OfferListProvider {

    static Random random = new Random();
    List<Offer> offerList;

    @Override
    public void initWithOffers(List<Offer> offerList) {
        // Keeps the caller's list itself, so later changes to it show up in the next getOffers.
        this.offerList = offerList;
    }

    @Override
    public List<Offer> getOffers() {
        List<Offer> offers;

        if (this.offerList == null || this.offerList.isEmpty()) {
            offers = new ArrayList<Offer>();
        } else {
            // an offer listed twice is taken once
            int numberOfOffers = new HashSet<Offer>(this.offerList).size();

            offers = new ArrayList<Offer>(numberOfOffers);
            // A draw may hit an offer already taken, and the loop simply draws again, so an offer
            // with a small weight can take many draws before it is placed.
            while (offers.size() < numberOfOffers) {
                int randomOfferIndex = randomIndexForOffers(this.offerList);

                if (!offers.contains(this.offerList.get(randomOfferIndex))) {
                    offers.add(this.offerList.get(randomOfferIndex));
                }
            }

            if (offers.size() != numberOfOffers) {
                throw new IllegalStateException("Should have each distinct source offer once in the destination list");
            }
        }

        return offers;
    }

    /**
     * Picks an index with a chance proportional to its weight. Example: priorities 1.0, null and
     * 0.5 give weights 10000, 10000 and 5000, a total of 25000; a draw of 12000 leaves 2000 after
     * the first weight and -8000 after the second, so index 1 is returned.
     */
    int randomIndexForOffers(List<Offer> offers) {
        int index;

        if (offers.size() == 1) {
            index = 0;
        } else {
            int selectedLoopIndex, totalWeight = 0;

            int[] weights = new int[offers.size()];
            for (Offer offer : offers) {
                if (offer.getWeightedPriority() != null) {
                    // Priorities below 0.05 are raised to 0.05 on the Offer itself, so every offer
                    // with a priority gets a weight of at least 500.
                    if (offer.getWeightedPriority() < 0.05) {
                        offer.setWeightedPriority(0.05);
                    }

                    weights[offers.indexOf(offer)] = (int)(offer.getWeightedPriority() * 10000);
                } else {
                    weights[offers.indexOf(offer)] = 10000;
                }
            }
            for (int i=0; i<offers.size(); i++)
                totalWeight += weights[i];

            if (totalWeight <= 0) {
                throw new IllegalStateException("Total weight should always be > 0");
            }


            int randNum = random.nextInt(totalWeight-1);
            for (selectedLoopIndex=0; selectedLoopIndex<offers.size() && randNum>=0; selectedLoopIndex++) {
                randNum -= weights[selectedLoopIndex];
            }
            // The loop counts one step past the offer whose weight took randNum below zero, so the
            // decrement lands on that offer.
            index = --selectedLoopIndex;

            if (index >= offers.size() || index < 0) {
                throw new IllegalStateException("Returned index must be within the bounds of the array [idx" + index + "][randNum" + randNum + "]");
            }
        }

        return index;
    }
}
