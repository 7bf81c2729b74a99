/*
 * Tests the offer session end to end under Robolectric against a local HTTP server that each test
 * starts and stops. Starting a session through OfferSessionFactory should fetch the offer feed,
 * report a conversion start and send analytics hits, which land in the static Tracker.HITS list.
 * Tests read the session's internal state through the OfferPrivateSession_ instance for the same
 * context. They wait on background work with Looping and then assert on the requests the server
 * recorded. Other tests cover feed retries, reuse of cached offers after a close, the REST
 * controllers, buffered analytics events and refused arguments.
 */
package com.velteno.liboffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import backend.StandInServer;

import com.google.android.gms.analytics.Tracker;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.telemetry.AnalyticsPosterProxy;

@RunWith(RobolectricTestRunner.class)
public class OfferSessionTest {

	/**
	 * Records the name of each session callback in arrival order.
	 */
	static class Listener implements OfferSessionListener {
		final List<String> calls = new ArrayList<String>();

		public void offersClosed() { calls.add("offersClosed"); }
		public void restartDrawing() { calls.add("restartDrawing"); }
		public void pauseDrawing() { calls.add("pauseDrawing"); }
		public void offersReleased() { calls.add("offersReleased"); }
	}

	private StandInServer server;
	private Context context;
	private Listener listener = new Listener();
	private OfferSession session;

	@Before
	public void setUp() throws Exception {
		// A new server per test keeps the request log of one test out of the next.
		server = StandInServer.start(0);
		context = RuntimeEnvironment.getApplication();
		// Tracker.HITS is static and outlives a test, so it is cleared here; otherwise counts such
		// as the two availability hits awaited in the 404 test would include hits from earlier
		// tests.
		Tracker.HITS.clear();
	}

	@After
	public void tearDown() {
		// session stays null in tests that never call start(), such as the refused-argument test.
		// closeSessionLetsANewSessionStartCleanFromTheCache shows that closing again after a test
		// has already closed it is tolerated.
		if (session != null) {
			session.closeSession();
		}
		server.stop();
	}

	/**
	 * The factory call creates the public session. The private singleton is fetched afterwards;
	 * after closeSession, a second start() yields a different private instance.
	 */
	private OfferPrivateSession start() {
		session = OfferSessionFactory.getInstance(listener, "bubbles", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, context);
		return OfferPrivateSession_.getInstance_(context);
	}

	/**
	 * Drains the ready list by feeding each returned id back as a filter until the session returns
	 * null. For example, if the first call returns 101, the next call gets the filter ["101"]. The
	 * result is every offer the GUI could be given, in hand-out order.
	 */
	private static List<Long> readyOfferIds(OfferPrivateSession privateSession) {
		List<Long> ids = new ArrayList<Long>();
		ArrayList<String> shown = new ArrayList<String>();
		for (Offer offer; (offer = privateSession.nextOfferDataFromListUsingFilter(shown)) != null;) {
			ids.add(offer.getId());
			shown.add(offer.getId().toString());
		}
		return ids;
	}

	/**
	 * Picks hits by event category (&ec) and action (&ea). The list is iterated while holding its
	 * own monitor, and the matches are copied out so callers can assert on them afterwards.
	 */
	static List<Map<String, String>> hits(String category, String action) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		synchronized (Tracker.HITS) {
			for (Map<String, String> hit : Tracker.HITS) {
				if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) {
					found.add(hit);
				}
			}
		}
		return found;
	}

	@Test
	public void startFetchesTheFeedAndHoldsTheSupportedOffersInOrderWithTheirImages() throws Exception {
		// the country code the server gave last time is sent with the next feed request
		context.getSharedPreferences("OfferDownloadController", Context.MODE_PRIVATE).edit().putString("countryCode", "FR").commit();
		// The stored "FR" must already be in preferences before the session starts, because the
		// header check below expects the stored value to be sent.
		final OfferPrivateSession privateSession = start();
		// Waits until three offers with images are ready, not merely downloaded.
		Looping.until("three offers with images", () -> readyOfferIds(privateSession).size() == 3);

		// the interstitial is stripped; the session holds the others as their images arrive
		assertEquals(Set.of(101L, 102L, 103L), new HashSet<Long>(readyOfferIds(privateSession)));
		List<StandInServer.Request> feed = server.requests("/offers/offersfeed");
		// A single feed request shows the session does not fetch twice on start.
		assertEquals(1, feed.size());
		// The request sends the stored "FR", while the config built from the answer holds "GB".
		// This shows the header comes from preferences and not from the answer.
		assertEquals("FR", feed.get(0).header("x-crystal-countrycode"));
		assertEquals("googleplay", feed.get(0).header("x-crystal-storetype"));
		assertEquals("offers-2.6-443,offersapi-1.5", feed.get(0).header("x-crystal-sdk"));
		// Thirty-six hex digits and dashes, the text shape of a UUID.
		assertTrue(feed.get(0).header("x-crystal-userid").matches("[0-9a-f-]{36}"));
		assertEquals("GB", privateSession.getOfferConfig().getCountryCode());
	}

	@Test
	public void sessionStartIsReportedToTheConversionTrackerAndGoogleAnalyticsGetsTheAppDimensions() throws Exception {
		start();
		// The conversion request and the analytics hit run independently, so each is awaited on
		// its own.
		Looping.until("the conversion start event", () -> server.requests("/ConversionTracker/conversionTracker/startEvent").size() == 1);
		Looping.until("the advertising id hit", () -> hits("user", "availability").size() == 1);

		Map<String, String> hit = hits("user", "availability").get(0);
		// The &cdN keys are Google Analytics custom dimensions, and &cd is the screen name.
		assertEquals("/user/availability/advertisingid/true", hit.get("&cd"));
		assertEquals("Hero Pop", hit.get("&cd1"));
		assertEquals("offers-2.6-443", hit.get("&cd4"));
		String query = server.requests("/ConversionTracker/conversionTracker/startEvent").get(0).query;
		// The query is passed as the assertion message, so a failure shows what was sent.
		assertTrue(query, query.contains("trackingId=") && query.contains("targetBundleId="));
	}

	@Test
	public void closeSessionLetsANewSessionStartCleanFromTheCache() throws Exception {
		final OfferPrivateSession first = start();
		Looping.until("three offers", () -> readyOfferIds(first).size() == 3);
		session.closeSession();
		// A second close in a row must not throw.
		session.closeSession();

		final OfferPrivateSession second = start();
		assertNotSame(first, second);
		// The new session starts with no new offers counted. Its three offers then come from the
		// cache, which is why the feed count stays at one.
		assertEquals(0, second.remainingNewOffersToDisplay());
		Looping.until("three offers from the cache", () -> readyOfferIds(second).size() == 3);
		assertEquals(1, server.requests("/offers/offersfeed").size());
	}

	@Test
	public void aRestletControllerAsksForItsOwnPathOnEveryCall() throws Exception {
		ConversionRestletServiceController conversion = new ConversionRestletServiceController();
		conversion.initialiseWithURL("http://tracker.example:8080/ConversionTracker/");
		conversion.startEvent("t1", "com.example.a");
		conversion.storeEvent("t2", "com.example.b", "com.example.c");
		// Each event goes to its own path under the base URL, with its parameters in the order
		// shown.
		assertEquals("trackingId=t1&targetBundleId=com.example.a", server.requests("/ConversionTracker/conversionTracker/startEvent").get(0).query);
		assertEquals("trackingId=t2&sourceBundleId=com.example.b&targetBundleId=com.example.c", server.requests("/ConversionTracker/conversionTracker/storeEvent").get(0).query);

		OfferDataRestletServiceController feed = new OfferDataRestletServiceController();
		feed.initialiseWithURL("http://offers.example");
		// Two downloads from one controller must both reach the feed path, giving a count of 2.
		for (int i = 0; i < 2; i++) {
			assertNotNull(feed.downloadOfferData("u", "id", "b", null, "1x1", "sdk", "googleplay"));
		}
		assertEquals(2, server.requests("/offers/offersfeed").size());
	}

	@Test
	public void aSessionStartLoggedBeforeThePostersAreSetReachesThemOnceSet() {
		final List<String> logged = new ArrayList<String>();
		// Records the name of each method called on the proxy; returning null suits the poster's
		// void methods.
		AnalyticsPoster poster = (AnalyticsPoster) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AnalyticsPoster.class },
				(proxy, method, args) -> {
					logged.add(method.getName());
					return null;
				});
		AnalyticsPosterProxy posterProxy = new AnalyticsPosterProxy();
		// With an empty poster list, the start event logged next has nowhere to go yet. Setting
		// the list afterwards must deliver it exactly once.
		posterProxy.setPosterImpls(new ArrayList<AnalyticsPoster>(0));

		posterProxy.logSessionStartEvent();
		posterProxy.setPosterImpls(List.of(poster));
		assertEquals(List.of("logSessionStartEvent"), logged);
	}

	@Test
	public void aConversionStartAnsweredWith404CountsAsPostedAndIsNotPostedAgain() throws Exception {
		// Every path under /ConversionTracker/ answers 404.
		server.answerWithStatus("/ConversionTracker/", 404);
		start();
		Looping.until("the conversion start event", () -> server.requests("/ConversionTracker/conversionTracker/startEvent").size() == 1);
		// A pause so that any retry would already be recorded before the session closes.
		Looping.settle(300);
		session.closeSession();

		start();
		// The count is 2 because Tracker.HITS is not cleared between the two sessions in one test;
		// the second hit shows the second session is running.
		Looping.until("the advertising id hit of the second session", () -> hits("user", "availability").size() == 2);
		Looping.settle(300);
		assertEquals(1, server.requests("/ConversionTracker/conversionTracker/startEvent").size());
	}

	@Test
	public void theGuiIsOfferedOnlyReadyOffersInOrderThatItHasNotReleased() throws Exception {
		final OfferPrivateSession privateSession = start();
		Looping.until("three offers", () -> readyOfferIds(privateSession).size() == 3);
		List<Long> ids = readyOfferIds(privateSession);
		// An offer with no images, handed to the session as downloaded, is known to it but never
		// ready.
		Offer notReady = new Offer();
		notReady.setId(999L);
		privateSession.OfferDownloaded(notReady);

		ArrayList<String> released = new ArrayList<String>(List.of(ids.get(0).toString()));
		assertEquals(ids.get(1), privateSession.nextOfferDataFromListUsingFilter(released).getId());
		// Two ready, unreleased offers remain (ids 1 and 2), so a count of 2 holds and 3 fails,
		// since offer 999 is not ready. A count of 0 is also reported as not ready.
		assertTrue(privateSession.areOffersWithCountReadyInOrder(2, released));
		assertFalse(privateSession.areOffersWithCountReadyInOrder(3, released));
		assertFalse(privateSession.areOffersWithCountReadyInOrder(0, released));

		// Releasing an offer through offerWasReleasedWithIndex leaves remainingNewOffersToDisplay
		// at 3.
		privateSession.offerWasReleasedWithIndex(privateSession.nextOfferDataFromListUsingFilter(released), 0);
		assertEquals(3, privateSession.remainingNewOffersToDisplay());
		released.add(ids.get(1).toString());
		released.add(ids.get(2).toString());
		// With all three ready ids filtered out, null is returned even though offer 999 is still
		// held.
		assertNull(privateSession.nextOfferDataFromListUsingFilter(released));
	}

	@Test
	public void aBadListenerOrThemeIsRefused() {
		// The arrays are paired by index: a null theme, an empty theme, then a null listener with
		// a valid theme.
		String[] themes = { null, "", "bubbles" };
		OfferSessionListener[] listeners = { listener, listener, null };
		for (int i = 0; i < themes.length; i++) {
			try {
				OfferSessionFactory.getInstance(listeners[i], themes[i], OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, context);
				fail("expected IllegalArgumentException for theme " + themes[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void aFailingFeedIsAskedForThreeTimesThenGivenUp() throws Exception {
		// Every feed request answers 500.
		server.answerWithStatus("/offers/offersfeed", 500);
		OfferPrivateSession privateSession = start();
		Looping.until("three feed requests", () -> server.requests("/offers/offersfeed").size() == 3);
		// Waits longer so that a fourth attempt, if one were made, would be counted.
		Looping.settle(500);

		assertEquals(3, server.requests("/offers/offersfeed").size());
		// After giving up, the session has neither offer data nor a config.
		assertFalse(privateSession.offerDataAvailable());
		assertNull(privateSession.getOfferConfig());
	}
}
