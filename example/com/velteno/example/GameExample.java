/*
 * Drives a game's use of the offers and terms libraries under Robolectric against a local server,
 * printing each observable outcome. The offers steps run in order: offers are loaded before the
 * bubble UI is shown, bubbles exist and float before they are tapped, and the session is closed
 * before its analytics hits and conversion requests are read. The terms steps then wait for a
 * stored terms config before the terms dialog Activity is built and answered.
 */
package com.velteno.example;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import backend.StandInServer;

import com.google.android.gms.analytics.Tracker;
import com.velteno.liboffers.GlThread;
import com.velteno.liboffers.Looping;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.session.OfferPrivateSession_;
import com.velteno.libterms.TermsComplianceLevel;
import com.velteno.libterms.TermsImpl;
import com.velteno.libterms.TermsListener;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.ui.TermsActivity;

/**
 * The game's part, under Robolectric: starts the backend stand-in, opens an Activity standing in for the
 * game's, uses the Offers SDK and the Terms SDK as the game does, and prints what comes back.
 * Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/** The SDK holds its listener weakly, so the game keeps it. */
	private final OfferSessionListener offersListener = new OfferSessionListener() {
		// Each callback only prints its name, so the output shows which session events reach the
		// game and in what order.
		public void offersClosed() { print("offers listener: offersClosed"); }
		public void restartDrawing() { print("offers listener: restartDrawing"); }
		public void pauseDrawing() { print("offers listener: pauseDrawing"); }
		public void offersReleased() { print("offers listener: offersReleased"); }
	};

	private static void print(String line) {
		System.out.println("[game] " + line);
	}

	/**
	 * Returns "none" for a null intent, otherwise the action and data string joined by a space; a
	 * missing data string prints as "null" through string concatenation.
	 */
	private static String describe(Intent intent) {
		return intent == null ? "none" : intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start(0);
		// setup() takes the plain Activity through create, start and resume before the SDK is
		// given it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The shadow records Activities started from this application; getNextStartedActivity()
		// below takes the next recorded intent not yet read, so each tap's read sees its own
		// intent.
		ShadowApplication application = shadowOf(activity.getApplication());

		// Offers: start a session (O1)
		OfferSession session = OfferSessionFactory.getInstance(offersListener, "bubbles", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity.getApplication());
		final OfferPrivateSession offers = OfferPrivateSession_.getInstance_(activity);
		// Blocks until three offers are ready to show; the later wait for three bubbles relies on
		// the same count.
		Looping.until("the offers", () -> offers.remainingNewOffersToDisplay() == 3);
		ArrayList<String> seen = new ArrayList<String>();
		// The ids of offers printed so far are passed as the filter, and each printed offer's id
		// is added in the update clause, so the loop walks the list and ends when the call returns
		// null.
		for (Offer offer; (offer = offers.nextOfferDataFromListUsingFilter(seen)) != null; seen.add(offer.getId().toString())) {
			print("offer held: " + offer.getName() + " [" + offer.getType() + ", image " + offer.getBitmapData().length + " bytes]");
		}

		// Bubbles over the Activity (O2)
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		GlThread glThread = new GlThread(activity);
		glThread.createSurface();
		glThread.drawFramesUntil("three bubbles", () -> GlThread.bubbles().size() == 3);
		BubbleNodeOpenGLImpl storeBubble = null;
		BubbleNodeOpenGLImpl webBubble = null;
		for (BubbleNodeOpenGLImpl bubble : GlThread.bubbles()) {
			// The bubble's offer is read from its private "offer" field by reflection, so renaming
			// that field breaks this step at run time.
			Offer offer = ReflectionHelpers.getField(bubble, "offer");
			print("bubble released: " + offer.getName() + " at " + bubble.position());
			// Picks the store bubble and the web link bubble to tap; with two bubbles of one type,
			// the later one in the list wins.
			if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_GOOGLEPLAY) {
				storeBubble = bubble;
			} else if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF) {
				webBubble = bubble;
			}
		}

		// Tap the bubbles (O3), once they float
		final BubbleNodeOpenGLImpl store = storeBubble, web = webBubble;
		glThread.drawFramesUntil("the bubbles float", () -> GlThread.isFloating(store) && GlThread.isFloating(web));
		glThread.tap(storeBubble);
		// Drawing 1500 frames gives the tap time to be handled before the started intent is read.
		glThread.drawFrames(1500);
		print("store bubble tapped, intent: " + describe(application.getNextStartedActivity()));
		glThread.tap(webBubble);
		glThread.drawFrames(1500);
		// The web bubble's tap shows a confirmation dialog; its intent is read only after the
		// dialog's positive button is clicked.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		print("web bubble tapped, dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// settle(200) lets the click's work run before the started intent is read.
		Looping.settle(200);
		print("OK pressed, intent: " + describe(application.getNextStartedActivity()));

		// Lifecycle (O4) and close (O6)
		session.onPause();
		session.onResume();
		Bundle state = new Bundle();
		session.onSaveInstanceState(activity, state);
		// Bundle.getInt returns 0 for any key that was not saved.
		print("saved state: corner " + state.getInt("offerUICorner") + ", frame interval " + state.getInt("offerUIFrameInterval") + ", update method " + state.getInt("offerUIUpdateMethod"));
		session.onRestoreInstanceState(activity, state);
		session.closeSession();
		// The wait after closeSession runs before telemetry is read, so work queued by the close
		// is recorded first.
		Looping.settle(500);

		// Telemetry (O5)
		synchronized (Tracker.HITS) {
			// HITS is iterated while holding its own lock; each hit prints its &t hit type and &cd
			// screen name, plus the &ec category and &ea action when a category is present.
			for (Map<String, String> hit : Tracker.HITS) {
				print("analytics hit: " + hit.get("&t") + " " + hit.get("&cd") + (hit.containsKey("&ec") ? " [" + hit.get("&ec") + "/" + hit.get("&ea") + "]" : ""));
			}
		}
		for (StandInServer.Request request : server.requests("/ConversionTracker/")) {
			print("conversion request: " + request.path + "?" + request.query);
		}

		// Terms (T1, T2, T3)
		TermsImpl terms = new TermsImpl(activity, new TermsListener() {
			public void ageVerificationCriteriaMet() { print("terms listener: ageVerificationCriteriaMet"); }
			public void ageVerificationCriteriaNotMet() { print("terms listener: ageVerificationCriteriaNotMet"); }
			public void ageVerificationPendingDialogDisplay() { print("terms listener: ageVerificationPendingDialogDisplay"); }
		}, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null, activity.getPackageName());
		// A separate SharedData reads what TermsImpl stores; loadStoredConfig() is called on every
		// poll because the getters return only what the last load read.
		final SharedData sharedData = new SharedData(activity);
		Looping.until("the terms config", () -> {
			sharedData.loadStoredConfig();
			return sharedData.getLastTermsConfig() != null;
		});
		print("terms config: " + sharedData.getLastTermsConfig());
		// Built from terms.intentForTermsDialogActivity() and set up to the resumed state before
		// its views are looked up.
		TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms.intentForTermsDialogActivity()).setup().get();
		((SeekBar) termsActivity.findViewById(termsActivity.getResources().getIdentifier("velteno_ageSeekBar", "id", termsActivity.getPackageName()))).setProgress(16);
		// The age seek bar was set to 16 on the line before; views are found by resource name in
		// the app's own package.
		print("terms dialog: age 16, accept pressed");
		termsActivity.findViewById(termsActivity.getResources().getIdentifier("velteno_acceptButton", "id", termsActivity.getPackageName())).performClick();
		print("terms of service intent: " + describe(terms.intentForTermsOfService()));
		print("privacy policy intent: " + describe(terms.intentForPrivacyPolicy()));
		print("EULA intent: " + describe(terms.intentForEndUserLicenseAgreement()));

		server.stop();
	}
}
