/*
 * Drives the terms dialog activity under Robolectric. A plain activity hosts TermsImpl, the
 * activity is built from TermsImpl's intent, and the age seek bar and buttons are clicked. Each
 * check starts TermsImpl, waits until the downloaded config is stored, then opens TermsActivity
 * from the intent. Tests assert on the listener's calls, whether the activity finishes, and the
 * message of any info dialog it asks to show. TermsActivityObservable is a singleton, so its
 * observers are removed after each test.
 */
package com.velteno.libterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.StandInServer;

import com.velteno.liboffers.Looping;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.ui.InfoDialog;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

	private StandInServer server;
	private Activity game;
	private TermsTest.Listener listener = new TermsTest.Listener();

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		// A plain activity started through its lifecycle serves as the host TermsImpl needs.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Observers left on the singleton would hear events from the next test.
		TermsActivityObservable.getInstance().removeAllObservers();
		server.stop();
	}

	/** Starts the terms check for the level, waits for the config, and opens the dialog activity from its intent. */
	private TermsActivity open(TermsComplianceLevel level) throws Exception {
		// The constructor starts the check itself; the false argument marks the start as not
		// pre-COPPA.
		TermsImpl terms = new TermsImpl(game, listener, false, level, null, game.getPackageName());
		Looping.until("the config", () -> {
			SharedData sharedData = new SharedData(game);
			// A new SharedData is loaded on each poll, so it sees what the download stored, not an
			// earlier snapshot.
			sharedData.loadStoredConfig();
			return sharedData.getLastTermsConfig() != null;
		});
		return Robolectric.buildActivity(TermsActivity.class, terms.intentForTermsDialogActivity()).setup().get();
	}

	private static View view(Activity activity, String name) {
		// Views are found by resource name, because the ids carry a prefix and are looked up at
		// run time.
		return activity.findViewById(activity.getResources().getIdentifier("velteno_" + name, "id", activity.getPackageName()));
	}

	private static void accept(TermsActivity activity, int age) {
		((SeekBar) view(activity, "ageSeekBar")).setProgress(age);
		view(activity, "acceptButton").performClick();
	}

	/**
	 * The message of the dialog the activity asked to show. Robolectric's showDialog calls onCreateDialog(int),
	 * which TermsActivity does not use, so the dialog is made here through the activity's onCreateDialog(int, Bundle).
	 */
	private static String shownDialogMessage(TermsActivity activity) {
		int id = shadowOf(activity).getLastShownDialogId();
		// A null Bundle is passed, because only the dialog id picks which dialog is made.
		Dialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, null));
		assertTrue(dialog instanceof InfoDialog);
		dialog.show();
		return ((TextView) view(dialog, "dialogMessage")).getText().toString();
	}

	private static View view(Dialog dialog, String name) {
		return dialog.findViewById(dialog.getContext().getResources().getIdentifier("velteno_" + name, "id", dialog.getContext().getPackageName()));
	}

	@Test
	public void acceptingOldEnoughTellsTheListenerTheCriteriaAreMet() throws Exception {
		TermsActivity activity = open(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		TextView label = (TextView) view(activity, "iAcceptLabel");
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("I accept the Terms of Service, the Privacy Policy and the End User License Agreement.", label.getText().toString());
		assertEquals(View.VISIBLE, view(activity, "ageSeekBar").getVisibility());
		// The accept button starts disabled; accept() sets an age first, and the listener calls
		// below show its click took effect.
		assertFalse(view(activity, "acceptButton").isEnabled());

		// 13 equals the age the served config requires.
		accept(activity, 13);

		// pending comes from the start, and met from the accepted age.
		assertEquals(List.of("pending", "met"), listener.calls);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void underAgeIsLockedOutInAnAgeGatedGameAndLetThroughAsNotMetInAnAgeSensitiveOne() throws Exception {
		TermsActivity gated = open(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
		// At 12, an age-gated game shows the refusal dialog, reports nothing further and stays
		// open.
		accept(gated, 12);
		assertEquals("Sorry, you are not old enough to play this game.", shownDialogMessage(gated));
		assertEquals(List.of("pending"), listener.calls);
		assertFalse(gated.isFinishing());

		// The list is cleared so the second open's calls are checked alone.
		listener.calls.clear();
		TermsActivity sensitive = open(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		accept(sensitive, 12);
		// In an age-sensitive game, 12 is reported as not met and the activity still finishes.
		assertTrue(listener.calls.contains("notMet"));
		assertTrue(sensitive.isFinishing());
	}

	@Test
	public void declineShowsTheDeclineDialog() throws Exception {
		TermsActivity activity = open(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		// Declining reports nothing new and asks for the decline dialog.
		view(activity, "declineButton").performClick();
		assertEquals("You need to accept the terms to play this game.", shownDialogMessage(activity));
		assertEquals(List.of("pending"), listener.calls);
	}
}
