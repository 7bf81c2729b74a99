/*
 * Tests the terms check started by constructing TermsImpl, against a local server that serves the
 * config under /getLatest/. A start reads the SharedData stored in preferences. It fetches the
 * config when none is fresh, works out whether terms acceptance, an age gate and an under-age pass
 * are needed, and tells the listener met or pending. store() writes a fresh check date with a
 * level and config, so a following start decides from stored data without a request. flags() and
 * reload() then read back what it saved. Other tests cover retries, flushing, the text intents and
 * the acceptance event on TermsActivityObservable.
 */
package com.velteno.libterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import backend.StandInServer;

import com.velteno.liboffers.Looping;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.REST.Restlet.TermsConfigRestletServiceController;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivityObservable;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

	/**
	 * Records listener callbacks in order as met, notMet or pending.
	 */
	static class Listener implements TermsListener {
		final List<String> calls = new ArrayList<String>();

		public void ageVerificationCriteriaMet() { calls.add("met"); }
		public void ageVerificationCriteriaNotMet() { calls.add("notMet"); }
		public void ageVerificationPendingDialogDisplay() { calls.add("pending"); }
	}

	/**
	 * With the arguments used by the controller test, null first and second values give "unknown"
	 * and "0", and a null seventh gives the "0" before the level name.
	 */
	static final String SENSITIVE_PATH = "/getLatest/unknown/0/terms-2.6-443,termsapi-1.0/com.velteno.liboffers/android/false/0/TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE";

	private StandInServer server;
	private Activity activity;
	private Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		TermsActivityObservable.getInstance().removeAllObservers();
		server.stop();
	}

	private TermsImpl start(boolean preCOPPA, TermsComplianceLevel level) {
		// Only building the object is needed, since the constructor runs the whole check.
		return new TermsImpl(activity, listener, preCOPPA, level, null, activity.getPackageName());
	}

	private int configRequests() {
		// Counts every config request, whatever its path segments.
		return server.requests("/getLatest/").size();
	}

	@Test
	public void aFirstStartFetchesTheConfigAndAsksForTheDialog() throws Exception {
		start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		Looping.until("the config download", () -> reload().getLastTermsConfig() != null);

		// A first start with no stored config asks for the dialog.
		assertEquals(List.of("pending"), listener.calls);
		StandInServer.Request request = server.requests("/getLatest/").get(0);
		assertEquals(SENSITIVE_PATH, request.path);
		// The language goes in the Accept-Language header, not the path.
		assertEquals("en", request.header("Accept-Language"));
		// 13 is the age in the served config, read back from storage.
		assertEquals(Integer.valueOf(13), reload().getLastTermsConfig().getAgeRequired());
	}

	private SharedData reload() {
		// A new SharedData read from preferences shows what was saved, not an in-memory copy.
		SharedData sharedData = new SharedData(activity);
		sharedData.loadStoredConfig();
		return sharedData;
	}

	@Test
	public void preCoppaFullyCompliantGamesNeedNoDialog() {
		start(true, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT);
		// The answer arrives during construction, with no wait for a request.
		assertEquals(List.of("met"), listener.calls);
	}

	@Test
	public void aSecondStartWithinFourteenDaysMakesNoRequestAndAloneHearsTheAcceptance() throws Exception {
		start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		Looping.until("the config", () -> reload().getLastTermsConfig() != null);
		Listener second = new Listener();
		// The config stored by the first start is fresh, so this start must not make a second
		// request.
		new TermsImpl(activity, second, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null, activity.getPackageName());
		Looping.settle(300);
		assertEquals(1, configRequests());

		// The age is set before the event is sent, so it is there when the acceptance is handled.
		TermsActivityObservable.getInstance().setAgeOnAcceptance(16);
		TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
		assertEquals(List.of("pending"), listener.calls);
		// Only the later listener hears met; the first keeps just its pending call.
		assertEquals(List.of("pending", "met"), second.calls);
	}

	@Test
	public void theConfigControllerAsksForTheSamePathOnEveryDownload() {
		TermsConfigRestletServiceController controller = new TermsConfigRestletServiceController();
		controller.initialiseWithURL("http://config-service.example");
		for (int i = 0; i < 2; i++) {
			controller.downloadConfig(null, null, "terms-2.6-443,termsapi-1.0", "com.velteno.liboffers", "android", false, null,
					"TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE", "en");
		}
		// The second download's path equals the first, so repeated calls do not change the path.
		assertEquals(SENSITIVE_PATH, server.requests("/getLatest/").get(1).path);
	}

	@Test
	public void aFailedFetchIsRetriedOnce() throws Exception {
		// Every config request answers 500.
		server.answerWithStatus("/getLatest/", 500);
		start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		Looping.until("two requests", () -> configRequests() == 2);
		Looping.settle(300);
		// Two requests are the first try and one retry, with nothing stored.
		assertEquals(2, configRequests());
		assertEquals(null, reload().getLastTermsConfig());
	}

	@Test
	public void aMissingListenerOrActivityIsRefused() {
		// Each null argument is tried on its own, so both checks run.
		try {
			new TermsImpl(activity, null, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null, activity.getPackageName());
			fail("null listener");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new TermsImpl(null, listener, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null, activity.getPackageName());
			fail("null activity");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theTextIntentsViewTheStoredConfigsTexts() throws Exception {
		TermsImpl terms = start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		Looping.until("the config", () -> reload().getLastTermsConfig() != null);

		Intent[] intents = { terms.intentForTermsOfService(), terms.intentForPrivacyPolicy(), terms.intentForEndUserLicenseAgreement() };
		// The expected links, paired by index with the intents above.
		String[] texts = { "http://terms.example/tos", "http://terms.example/privacy", "http://terms.example/eula" };
		for (int i = 0; i < texts.length; i++) {
			assertEquals(Intent.ACTION_VIEW, intents[i].getAction());
			assertEquals(texts[i], intents[i].getDataString());
		}
	}

	@Test
	public void flushCacheMakesTheNextStartFetchAgain() throws Exception {
		TermsImpl terms = start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		Looping.until("the config", () -> reload().getLastTermsConfig() != null);
		terms.flushCache();
		// flushCache removes the stored config at once, and the next start then fetches again.
		assertEquals(null, reload().getLastTermsConfig());

		start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		Looping.until("a second request", () -> configRequests() == 2);
	}

	/** Stores the state a start would find: a fresh check (so nothing is fetched), the level and the config. */
	private void store(TermsComplianceLevel previousLevel, TermsConfig config, Integer ageOnAccept) {
		SharedData sharedData = new SharedData(activity);
		sharedData.setPreviousTermsComplianceLevel(previousLevel);
		sharedData.setDateLastCheckedDate(new Date());
		sharedData.setLastTermsConfig(config);
		sharedData.setAgeOfUserOnAccept(ageOnAccept);
		// An accept age counts as having accepted on the first run; null means no accept.
		sharedData.setHasAcceptedOnFirstRun(ageOnAccept != null);
		sharedData.saveStoredConfig();
	}

	private static TermsConfig config(Integer ageRequired, Boolean requiresTermsAccept) {
		TermsConfig config = new TermsConfig();
		config.setAgeRequired(ageRequired);
		config.setRequiresTermsAccept(requiresTermsAccept);
		return config;
	}

	private String flags() {
		SharedData sharedData = reload();
		// One letter per flag, uppercase when set: T for terms acceptance, A for the age gate, U
		// for the under-age pass. For example, "taU" means only under-age players may pass.
		return (sharedData.getTermAcceptanceRequired() ? "T" : "t") + (sharedData.getAgeGateRequired() ? "A" : "a") + (sharedData.getCanPassUnderAge() ? "U" : "u");
	}

	@Test
	public void dialogLogicFollowsPreCoppaAndTheLevelUnlessTheServerOverrides() {
		TermsComplianceLevel[] levels = TermsComplianceLevel.values();
		// Indexed in the order of TermsComplianceLevel.values(), so the arrays must follow the
		// enum's declaration order.
		String[] pre = { "tau", "taU", "tau" };
		String[] post = { "TaU", "TAU", "TAu" };
		for (int i = 0; i < levels.length; i++) {
			// Storing the same level with a fresh date and no config makes the start decide from
			// the pre-COPPA flag and the level alone.
			store(levels[i], null, null);
			start(true, levels[i]);
			assertEquals("pre-COPPA " + levels[i], pre[i], flags());
			store(levels[i], null, null);
			start(false, levels[i]);
			assertEquals("post-COPPA " + levels[i], post[i], flags());
		}

		TermsComplianceLevel sensitive = TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE;
		// A served config with age 0 and no terms accept clears T and A for a post-COPPA start.
		store(sensitive, config(0, false), null);
		start(false, sensitive);
		assertEquals("taU", flags());
		// Age 16 with terms accept sets T and A even for a pre-COPPA start.
		store(sensitive, config(16, true), null);
		start(true, sensitive);
		assertEquals("TAU", flags());
	}

	@Test
	public void aComplianceLevelChangeAsksForTheDialogAgainWhenTheAcceptNoLongerHolds() {
		TermsConfig config = config(13, true);
		// Accepted at 15, above the required 13, so moving to age-gated keeps the acceptance and
		// reports met.
		store(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, config, 15);
		start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
		assertFalse(reload().getReacceptIsPending());
		assertEquals(List.of("met"), listener.calls);

		listener.calls.clear();
		// An accept at 10 falls below the required 13 and marks a re-accept as pending.
		store(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, config, 10);
		start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
		assertTrue(reload().getReacceptIsPending());
		assertEquals(List.of("pending"), listener.calls);

		listener.calls.clear();
		// Coming from fully compliant, even an accept at 30 is not kept: a re-accept is pending
		// and the stored accept age is reset to 0.
		store(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT, config, 30);
		start(false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
		assertTrue(reload().getReacceptIsPending());
		assertEquals(Integer.valueOf(0), reload().getAgeOfUserOnAccept());
		assertEquals(List.of("pending"), listener.calls);
	}
}
