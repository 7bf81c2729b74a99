/*
 * Tests two offer-list steps: filtering out unsupported offer types, and the weighted random
 * rotation over a list that holds the same offer twice.
 */
package com.velteno.liboffers.http;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.listprovider.WeightedRandomOfferListProvider;

@RunWith(RobolectricTestRunner.class)
public class OfferDownloadControllerImplTest {

	@Test
	public void onlyStoreAndWebOffersAreKept() {
		List<Offer> offers = new ArrayList<Offer>();
		// Six types go in; the assertion below shows that interstitial, samsung and video are
		// removed.
		for (String type : new String[] { "googleplay", "interstitial", "amazon", "samsung", "weblink", "video" }) {
			Offer offer = new Offer();
			offer.setType(type);
			offers.add(offer);
		}

		// The list is filtered in place, and the kept offers stay in their original order.
		OfferDownloadControllerImpl_.getInstance_(RuntimeEnvironment.getApplication()).stripOfferListForUnsupportedOfferTypes(offers);

		List<String> kept = new ArrayList<String>();
		for (Offer offer : offers) {
			kept.add(offer.getType());
		}
		assertEquals(List.of("googleplay", "amazon", "weblink"), kept);
	}

	@Test
	public void theWeightedRandomRotationTakesAnOfferListedTwiceOnce() throws Exception {
		Offer first = new Offer();
		Offer second = new Offer();
		WeightedRandomOfferListProvider provider = new WeightedRandomOfferListProvider();
		// The same instance appears at both ends of the list.
		provider.initWithOffers(List.of(first, second, first));

		// on its own thread, so that a provider that never finishes fails the test
		FutureTask<List<Offer>> rotation = new FutureTask<List<Offer>>(provider::getOffers);
		Thread thread = new Thread(rotation);
		// A daemon thread cannot keep the test JVM alive if the provider hangs past the timeout.
		thread.setDaemon(true);
		thread.start();
		List<Offer> rotated = rotation.get(5, TimeUnit.SECONDS);
		// The duplicate is taken once, so the two distinct offers give two entries.
		assertEquals(2, rotated.size());
		assertEquals(Set.of(first, second), new HashSet<Offer>(rotated));
	}
}
