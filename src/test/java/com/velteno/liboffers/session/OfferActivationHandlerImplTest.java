/*
 * Checks which offers make the activation handler ask before opening: only weblink offers whose
 * href contains an http link get the open-URL dialog.
 */
package com.velteno.liboffers.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velteno.liboffers.model.Offer;

@RunWith(RobolectricTestRunner.class)
public class OfferActivationHandlerImplTest {

	private static Offer offer(String type, String href) {
		Offer offer = new Offer();
		offer.setType(type);
		offer.setHref(href);
		return offer;
	}

	@Test
	public void onlyWebOffersWithAnHttpLinkAskBeforeOpening() {
		OfferActivationHandler handler = OfferActivationHandlerImpl_.getInstance_(RuntimeEnvironment.getApplication());
		// Each href contains an http or https link, even behind another scheme prefix.
		String[] asking = { "crystal-http://a.example", "offers-https://a.example", "http://a.example" };
		for (String href : asking) {
			// The href is the assertion message, so a failure names the case.
			assertEquals(href, OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL, handler.isDialogRequiredForOffer(offer("weblink", href)));
		}
		// A market link, a non-weblink type with an http link, and a null href all skip the
		// dialog.
		assertEquals(OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED, handler.isDialogRequiredForOffer(offer("weblink", "market://details?id=a")));
		assertEquals(OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED, handler.isDialogRequiredForOffer(offer("googleplay", "http://a.example")));
		assertEquals(OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED, handler.isDialogRequiredForOffer(offer("weblink", null)));
	}
}
