package com.velteno.liboffers.http.REST.Restlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.restlet.resource.ResourceException;
import org.robolectric.RobolectricTestRunner;

import backend.StandInServer;

import com.velteno.liboffers.model.OfferDataContainer;

@RunWith(RobolectricTestRunner.class)
public class OfferDataRestletServiceControllerTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private OfferDataContainer download() {
		OfferDataRestletServiceController controller = new OfferDataRestletServiceController();
		controller.initialiseWithURL("http://offers.example");
		return controller.downloadOfferData("uname", "user-1", "com.game", "GB", "480x800", "offers-2.6-443,offersapi-1.5", "googleplay");
	}

	@Test
	public void downloadsTheFeedWithTheCrystalHeaders() {
		OfferDataContainer container = download();

		assertEquals(4, container.getData().getOffers().size());
		assertEquals("ORDERED_LIST", container.getData().getOfferConfig().getRotationAlgorithm());
		List<StandInServer.Request> requests = server.requests("/offers/offersfeed");
		assertEquals(1, requests.size());
		StandInServer.Request request = requests.get(0);
		assertEquals("user-1", request.header("x-crystal-userid"));
		assertEquals("GB", request.header("x-crystal-countrycode"));
		assertEquals("googleplay", request.header("x-crystal-storetype"));
		assertEquals("offers-2.6-443,offersapi-1.5", request.header("x-crystal-sdk"));
	}

	@Test
	public void aServerErrorReachesTheCallerWithItsStatus() {
		server.answerWithStatus("/offers/offersfeed", 500);
		try {
			download();
			fail("expected a ResourceException");
		} catch (ResourceException e) {
			assertEquals(500, e.getStatus().getCode());
		}
	}
}
