package com.velteno.liboffers.http;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velteno.liboffers.model.Offer;

@RunWith(RobolectricTestRunner.class)
public class OfferDownloadControllerImplTest {

	@Test
	public void onlyStoreAndWebOffersAreKept() {
		List<Offer> offers = new ArrayList<Offer>();
		for (String type : new String[] { "googleplay", "interstitial", "amazon", "samsung", "weblink", "video" }) {
			Offer offer = new Offer();
			offer.setType(type);
			offers.add(offer);
		}

		OfferDownloadControllerImpl_.getInstance_(RuntimeEnvironment.getApplication()).stripOfferListForUnsupportedOfferTypes(offers);

		List<String> kept = new ArrayList<String>();
		for (Offer offer : offers) {
			kept.add(offer.getType());
		}
		assertEquals(List.of("googleplay", "amazon", "weblink"), kept);
	}
}
