/*
 * Robolectric tests of the offers GUI, run against a server started for each test. setUp creates a
 * session and runs the main looper until the private session has three new offers, so the GUI
 * tests expect three bubbles. Those tests activate the UI over the activity, call
 * GlThread.createSurface before any frame, then draw frames and tap bubbles or the background,
 * checking listener callbacks, started intents, server requests and hits. The other tests check
 * theme parsing, badge sizing, the scenegraph's hit order, update shutdown and saved instance
 * state, and tearDown closes the session and stops the server.
 */
package com.velteno.liboffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;

import backend.StandInServer;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;

@RunWith(RobolectricTestRunner.class)
public class OfferGuiTest {

	private StandInServer server;
	private Activity activity;
	private GlThread glThread;
	/**
	 * Records the names of the session callbacks it receives in calls, which the tests compare and
	 * count.
	 */
	private OfferSessionTest.Listener listener = new OfferSessionTest.Listener();
	private OfferSession session;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		glThread = new GlThread(activity);
		session = OfferSessionFactory.getInstance(listener, "bubbles", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity.getApplication());
		final OfferPrivateSession privateSession = OfferPrivateSession_.getInstance_(activity);
		// Other tests count on exactly three offers, so setUp returns only once all three are
		// ready.
		Looping.until("three offers", () -> privateSession.remainingNewOffersToDisplay() == 3);
	}

	@After
	public void tearDown() {
		session.closeSession();
		server.stop();
	}

	@Test
	public void activateReleasesBubblesOverTheActivityAndDeactivateTakesThemAway() throws Exception {
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		assertNotNull(glThread.viewController());
		// Activating the UI pauses the game's drawing exactly once, before any frame is drawn.
		assertEquals(List.of("pauseDrawing"), listener.calls);

		glThread.createSurface();
		glThread.drawFramesUntil("three bubbles", () -> GlThread.bubbles().size() == 3);
		// Half a second more of frames checks that no further bubbles appear once the three are
		// out.
		glThread.drawFrames(500);
		assertEquals(3, GlThread.bubbles().size());

		Object viewController = glThread.viewController();
		// A second activation, even with another corner, keeps the same view controller, and
		// frequency shows pauseDrawing was not called again.
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		assertSame(viewController, glThread.viewController());
		assertEquals(1, Collections.frequency(listener.calls, "pauseDrawing"));

		session.deactivateUI();
		// The frames let deactivation play out; the main looper then runs until restartDrawing
		// arrives, after which the controller has left the content view.
		glThread.drawFrames(200);
		Looping.until("restartDrawing", () -> listener.calls.contains("restartDrawing"));
		assertNull(glThread.viewController());
	}

	/**
	 * Matches by the bubble's private offer field; with no match it throws, so a wait that calls
	 * it fails with the offer id rather than a null.
	 */
	private static BubbleNodeOpenGLImpl bubbleFor(long offerId) {
		for (BubbleNodeOpenGLImpl bubble : GlThread.bubbles()) {
			Offer offer = ReflectionHelpers.getField(bubble, "offer");
			if (offer.getId() == offerId) {
				return bubble;
			}
		}
		throw new AssertionError("no bubble for offer " + offerId);
	}

	private void tapWhenFloating(long offerId) throws Exception {
		// The bubble is looked up again for the tap, because frames drawn during the wait can move
		// it.
		glThread.drawFramesUntil("offer " + offerId + " floats", () -> GlThread.isFloating(bubbleFor(offerId)));
		glThread.tap(bubbleFor(offerId));
	}

	private Intent tapAndWaitForIntent(long offerId) throws Exception {
		tapWhenFloating(offerId);
		final ShadowApplication application = shadowOf(activity.getApplication());
		// getNextStartedActivity consumes the intent, so the lambda keeps the one it got in this
		// array.
		final Intent[] started = new Intent[1];
		// 1.5 s of frames lets the tapped bubble finish its response before the intent is looked
		// for.
		glThread.drawFrames(1500);
		Looping.until("an activity started", () -> (started[0] = application.getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void tappingABubbleOpensItsStoreOrAsksBeforeOpeningItsWebPage() throws Exception {
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		glThread.createSurface();
		glThread.drawFramesUntil("three bubbles", () -> GlThread.bubbles().size() == 3);

		// Offer 101 opens its Google Play page at once and sends one store event carrying the
		// target bundle id.
		Intent store = tapAndWaitForIntent(101);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.castlebuilder", store.getDataString());
		Looping.until("the store event", () -> server.requests("/ConversionTracker/conversionTracker/storeEvent").size() == 1);
		assertTrue(server.requests("/ConversionTracker/conversionTracker/storeEvent").get(0).query.contains("targetBundleId=com.example.castlebuilder"));

		// Offer 103 instead asks first: no activity starts until the dialog's positive button is
		// clicked, and then the web page opens and a webpageopen hit follows.
		tapWhenFloating(103);
		glThread.drawFrames(1500);
		Looping.until("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open Web Page", shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Looping.settle(100);
		assertEquals("http://guide.example/heropop", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		Looping.until("the web page hit", () -> OfferSessionTest.hits("offer", "webpageopen").size() == 1);
	}

	@Test
	public void theThemeReadsItsIndentedBubbleLayout() {
		// The layout's values come back typed: image a string, size a float, cornerPulseIconCount
		// an integer.
		Map<String, Object> layout = new Theme("bubbles").hashMapWithContentsOfXMLFile("bubble.xml", activity, "data/layout");
		assertEquals("bubble_bg.png", layout.get("image"));
		assertEquals(128.0f, layout.get("size"));
		assertEquals(2, layout.get("cornerPulseIconCount"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aBadgeGrowsWithItsTextAtTheScreensScale() {
		BadgeNodeOpenGLImpl badge = new BadgeNodeOpenGLImpl(activity);
		badge.initialise(new HashMap<String, Object>(Map.of("text", "1")));
		badge.processMessage(new HashMap<String, Object>(Map.of("identifier", "update", "text", "12")));
		for (int i = 0; i < 100; i++) {
			badge.update(0.0333, 1.0);
		}
		assertEquals(48, badge.scale().x, 0.01);
		assertEquals(32, badge.scale().y, 0.01);
	}

	@Test
	public void aTouchOverTwoNodesGoesToTheNodeDrawnOnTop() {
		// Each proxy answers true to hitTest and null to every other call, so both nodes claim the
		// point and only their order in the list decides.
		InvocationHandler hitEverywhere = (proxy, method, args) -> method.getName().equals("hitTest") ? Boolean.TRUE : null;
		List<SceneNode> nodes = ReflectionHelpers.getField(Scenegraph.getInstance(), "nodes");
		for (int i = 0; i < 2; i++) {
			nodes.add((SceneNode) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SceneNode.class }, hitEverywhere));
		}
		// The node added last, the one drawn on top, takes the touch.
		assertSame(nodes.get(1), Scenegraph.getInstance().pointCollision(new PointF(10, 10)));
		// Scenegraph is a singleton, so the proxies are removed before other tests see them.
		nodes.clear();
	}

	@Test
	public void stoppingUpdatesAndThenShuttingThemDownIsHarmless() {
		// No assertion: the test passes as long as neither call throws.
		UpdateProxy updates = new UpdateProxy(() -> { }, OfferSession.OffersUpdateMethod.TIMER, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		updates.stopUpdating();
		updates.shutdown();
	}

	@Test
	public void touchingTheGreyBackgroundFadesTheFloatingBubblesOffAndClosesTheirOffers() throws Exception {
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		glThread.createSurface();
		glThread.drawFramesUntil("three floating bubbles", () -> GlThread.bubbles().size() == 3
				&& GlThread.bubbles().stream().allMatch(GlThread::isFloating));

		// Steps right from (1, 1) in 50-pixel jumps until the point touches no node, giving a tap
		// on the background.
		PointF background = new PointF(1, 1);
		while (Scenegraph.getInstance().pointCollision(background) != null) {
			background.x += 50;
		}
		glThread.tap(background.x, background.y);
		// Each bubble fades off and closes, which removes it from the scene and sends one close
		// hit per offer, three in all.
		glThread.drawFramesUntil("the bubbles leave the scene", () -> GlThread.bubbles().isEmpty());
		Looping.until("three offer close hits", () -> OfferSessionTest.hits("offer", "close").size() == 3);
	}

	@Test
	public void theSavedCornerAndFrameIntervalAreRestoredOnANewSession() throws Exception {
		// These values are saved; the new session is then activated with different ones before the
		// restore.
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH);
		glThread.createSurface();
		glThread.drawFramesUntil("three bubbles", () -> GlThread.bubbles().size() == 3);

		Bundle saved = new Bundle();
		session.onSaveInstanceState(activity, saved);
		session.closeSession();

		session = OfferSessionFactory.getInstance(listener, "bubbles", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity.getApplication());
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		session.onRestoreInstanceState(activity, saved);
		Bundle restored = new Bundle();
		session.onSaveInstanceState(activity, restored);

		// Saving again yields the restored corner and interval, stored as ordinals, so the restore
		// overrides the values passed on activation.
		assertEquals(OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT.ordinal(), restored.getInt("offerUICorner"));
		assertEquals(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH.ordinal(), restored.getInt("offerUIFrameInterval"));
	}
}
