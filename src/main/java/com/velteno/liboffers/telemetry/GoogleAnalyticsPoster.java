/*
 * Sends offer, embed, conversion and advertising-id telemetry to Google Analytics through a single
 * Tracker. init reads two stream switches from OfferConfig and, if either is on, creates the
 * tracker and sets the app-wide fields and custom dimensions that every hit then carries. Each
 * public log method feeds one of the private builders. A builder sets a pseudo path as the screen
 * name, sends an app view hit when page views are on and an event hit when events are on, then
 * clears the screen name. Embed activations reuse the URL stored by the latest embed open or
 * close, so one of those must come first.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

@EBean(scope = Scope.Singleton)
public class GoogleAnalyticsPoster implements AnalyticsPoster {

	/**
	 * Custom dimension slots. "&cd" plus the number gives the tracker field, so slot 1 is "&cd1",
	 * and setCustomDimension takes the same number for a single hit.
	 */
	final static int GAE_CUSTOM_PROPERTY_INDEX_APPNAME = 1;
	final static int GAE_CUSTOM_PROPERTY_INDEX_APPVERSION = 2;
	final static int GAE_CUSTOM_PROPERTY_INDEX_SDK = 4;
	final static int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE = 7;
	final static int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX = 8;
	final static int GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME = 9;
	final static int GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE = 10;
	final static int GAE_CUSTOM_PROPERTY_INDEX_CATEGORY = 11;
	final static int GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID = 12;
	final static int GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE = 13;
	final static int GAE_CUSTOM_PROPERTY_INDEX_WEBAPPVERSION = 14;

	@Bean
	UuidUtils uuidUtils;

	/**
	 * Stream switches copied from OfferConfig in init. Each builder checks them separately, so one
	 * call can send a page view, an event, both or neither.
	 */
	boolean doEvents = false;
	boolean doPageViews = false;
	/**
	 * Source URL from the latest embed open or close, used as the source of every later activation
	 * event.
	 */
	String lastUsedEmbedUrl = null;

	GoogleAnalytics googleAnalytics;
	Tracker tracker;

	public void init(OfferConfig offerConfig, Context context, GoogleAnalytics googleAnalytics) {

		doEvents = offerConfig.telemetryStreamsGoogleEventsEnabled();
		doPageViews = offerConfig.telemetryStreamsGooglePageViewsEnabled();

		// With both streams off, init returns before a tracker is created, leaving googleAnalytics
		// and tracker null.
		if (doPageViews == false && doEvents == false) {
			return;
		}

		// Hits are queued locally and dispatched every 10 seconds, or sooner through flushEvents.
		this.googleAnalytics = googleAnalytics;

		// Setup local dispatch period
		this.googleAnalytics.setLocalDispatchPeriod(10);

		// setup Google account
		if (offerConfig.getGoogleAccount() == null || offerConfig.getGoogleAccount().isEmpty()) {
			// A non-empty account id is required to create the tracker, so an empty or missing one
			// throws here.
			throw new IllegalStateException("No google account set in OfferConfig");
		}
		String googleAccount = offerConfig.getGoogleAccount();
		tracker = this.googleAnalytics.newTracker(googleAccount);

		// setup throttling
		if (offerConfig.getTelemetryThrottle() != null && offerConfig.getTelemetryThrottle().intValue() != 0) {
			// The sample rate is a percentage, so a throttle of 25 sends about one hit in four; a
			// null or 0 throttle leaves the tracker's default.
			tracker.setSampleRate(offerConfig.getTelemetryThrottle().intValue());
		}

		// Setup app id
		String appId = DeviceUtils.getApplicationName(context);
		// setAppId stores this in the tracker's "&aid" field, which
		// logPurchaseConversionEventWithSourceId later reads back as the current app id.
		tracker.setAppId(appId);

		// Setup app name
		String appName = appId;
		// A non-empty game name overrides the application name, both for the tracker's app name
		// and for custom dimension 1.
		if (offerConfig.getGameName() != null && offerConfig.getGameName().length() > 0) {
			appName = offerConfig.getGameName();
		}
		tracker.setAppName(appName);
		// Fields set on the tracker go out with every later hit, unlike the per-hit dimensions
		// that the builders add.
		tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_APPNAME, appName);

		// Setup app version
		String appVersion = DeviceUtils.getApplicationVersion(context);
		// A null version leaves both the version dimension and the tracker version unset.
		if (appVersion != null) {
			tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_APPVERSION, appVersion);
			tracker.setAppVersion(appVersion);
		}

		// Add SDK property
		tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_SDK, Config.getSDKString());

		// add web app version, if we have one
		if (offerConfig.getWebAppVersion() != null && offerConfig.getWebAppVersion().length() > 0) {
			tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_WEBAPPVERSION, offerConfig.getWebAppVersion());
		}
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
		return offerConfig.telemetryStreamsGoogleEventsEnabled() || offerConfig.telemetryStreamsGooglePageViewsEnabled();
	}

	/**
	 * Checks the arguments, makes the index 1-based and replaces a missing name or image with
	 * "unknown". Category "offer", event "display", name "Foo", image "bar.png" and index 0 then
	 * give the path "/offer/display/Foo/bar.png/1".
	 */
	private void logEventForOffer(Offer offer, int offerIndexInGui, String event, String category) {

		// Argument checks
		if (offer == null) {
			throw new IllegalArgumentException("Null offer");
		}

		if (offerIndexInGui < 0) {
			throw new IllegalArgumentException("Invalid index " + offerIndexInGui);
		}

		if (event == null || event.isEmpty()) {
			throw new IllegalArgumentException("Invalid event " + event);
		}
		if (category == null || category.isEmpty()) {
			throw new IllegalArgumentException("Invalid category " + category);
		}

		// Reported index is 1-based
		offerIndexInGui++;

		// Safe defaults
		String offerName = "unknown";
		if (offer.getName() != null) {
			offerName = offer.getName();
		}
		String imageName = "unknown";
		if (offer.getImageName() != null) {
			imageName = offer.getImageName();
		}

		// Construct the pseudo path
		String eventPath = "/" + category + "/" + event + "/" + offerName + "/" + imageName + "/" + Integer.toString(offerIndexInGui);
		// The path travels as the screen name of both hits and is cleared at the end, so later
		// hits from the shared tracker do not inherit it.
		tracker.setScreenName(eventPath);

		if (doPageViews) {
			HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();

			// Add properties to it
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category);
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, event);
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName);
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName);
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(offerIndexInGui));

			Map<String,String> appViewMap = appViewBuilder.build();
			tracker.send(appViewMap);
		}

		if (doEvents) {

			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(category);
			eventBuilder.setAction(event);
			eventBuilder.setLabel(offerName);
			// The event value carries the same 1-based index, so the first slot reports 1.
			eventBuilder.setValue(offerIndexInGui);
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category);
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, event);
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName);
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName);
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(offerIndexInGui));

			Map<String,String> eventMap = eventBuilder.build();
			tracker.send(eventMap);
		}

		// Clean up
		tracker.setScreenName(null);
	}

	private void logEventForEmbed(String action, String destinationId, String embedSourceId) {

		// Argument checks
		if (action == null || action.isEmpty()) {
			throw new IllegalArgumentException("Invalid action parameter " + action);
		}
		if (embedSourceId == null || embedSourceId.isEmpty()) {
			throw new IllegalArgumentException("Invalid embedSourceId parameter " + embedSourceId);
		}

		String encSrcId = embedSourceId;
		String encDstId = destinationId;
		try {
			encSrcId = URLEncoder.encode(embedSourceId, "UTF-8");
			if (destinationId != null) {
				encDstId = URLEncoder.encode(destinationId, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported unsupported, both ids go into the path as given.
			encSrcId = embedSourceId; // unencoded, but better than nothing
			encDstId = destinationId;
		}

		String eventPath = null;

		if (encDstId == null || encDstId.isEmpty()) {
			eventPath = "/embed/" + action + "/" + encSrcId;
		} else {
			eventPath = "/embed/" + action + "/" + encDstId + "/" + encSrcId;
		}
		tracker.setScreenName(eventPath);

		if (doPageViews) {
			HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();

			// Add properties to it
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed");
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action);

			Map<String,String> appViewMap = appViewBuilder.build();
			tracker.send(appViewMap);
		}

		if (doEvents) {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory("embed");
			eventBuilder.setAction(action);

			// The label uses the unencoded ids. It shows the destination when one exists and the
			// source otherwise.
			String labelParam = embedSourceId; // default to the plain source for readability,
			if (encDstId != null && encDstId.isEmpty() == false) {
				labelParam = destinationId; // unless we have another option, in which case display the destination
			}
			eventBuilder.setLabel(labelParam);

			eventBuilder.setValue(0);
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed");
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action);

			Map<String,String> eventMap = eventBuilder.build();
			tracker.send(eventMap);
		}

		// Clean up
		tracker.setScreenName(null);
	}

	/**
	 * The path is "/offer/conversion/<source>/<current>" with both ids unencoded; a missing or
	 * empty id throws.
	 */
	private void logEventForConversion(String sourceAppId, String currentAppId) {

		// Argument checks
		if (sourceAppId == null || sourceAppId.isEmpty()) {
			throw new IllegalArgumentException("No source ID");
		}
		if (currentAppId == null || currentAppId.isEmpty()) {
			throw new IllegalArgumentException("No target ID");
		}

		String eventPath = "/offer/conversion/" + sourceAppId + "/" + currentAppId;
		tracker.setScreenName(eventPath);

		if (doPageViews) {
			HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();

			// Add properties to it
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer");
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion");
			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceAppId);

			Map<String,String> appViewMap = appViewBuilder.build();
			tracker.send(appViewMap);
		}

		if (doEvents) {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory("offer");
			eventBuilder.setAction("conversion");
			eventBuilder.setLabel(sourceAppId);
			eventBuilder.setValue(0);
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer");
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion");
			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceAppId);

			Map<String,String> eventMap = eventBuilder.build();
			tracker.send(eventMap);
		}

		// Clean up.
		tracker.setScreenName(null);
	}

	/**
	 * Session start is not reported to Google Analytics, and the GUI display and close methods
	 * below are empty as well.
	 */
	@Override
	public void logSessionStartEvent() {
	}

	/**
	 * Runs on a background thread, because advertisingIdentifier is called inline.
	 */
	@Override
	@Background
	public void logAdvertisingIdAvailabilityEvent() {
		String id = uuidUtils.advertisingIdentifier();
		// isAvail.toString() gives "true" or "false", so a returned id yields the path
		// "/user/availability/advertisingid/true".
		Boolean isAvail = id != null;

		String eventPath = "/user/availability/advertisingid/" + isAvail.toString();
		tracker.setScreenName(eventPath);

		if (doPageViews) {
			HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();

			appViewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, isAvail.toString());

			Map<String,String> appViewMap = appViewBuilder.build();
			tracker.send(appViewMap);
		}

		if (doEvents) {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

			eventBuilder.setCategory("user");
			eventBuilder.setAction("availability");
			eventBuilder.setLabel("advertisingid");
			eventBuilder.setValue(0);

			eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, isAvail.toString());

			Map<String,String> eventMap = eventBuilder.build();
			tracker.send(eventMap);
		}

		// Clean up
		tracker.setScreenName(null);
	}

	@Override
	public void logPurchaseConversionEventWithSourceId(String sourceId) {
		// The current app id is read from the "&aid" field set in init. If none was set,
		// logEventForConversion throws for the missing target id.
		logEventForConversion(sourceId, tracker.get("&aid"));
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, int offerIndexInGui) {
		logEventForOffer(offer, offerIndexInGui, "display", "offer");
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, int offerIndexInGui) {
		logEventForOffer(offer, offerIndexInGui, "release", "offer");
	}

	@Override
	public void logCloseEventForOffer(Offer offer, int offerIndexInGui) {
		logEventForOffer(offer, offerIndexInGui, "close", "offer");
	}

	@Override
	public void logActivateEventForOffer(Offer offer, int offerIndexInGui) {
		logEventForOffer(offer, offerIndexInGui, "activate", "offer");
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, int offerIndexInGui) {
		logEventForOffer(offer, offerIndexInGui, "appstoreopen", "offer");
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, int offerIndexInGui) {
		logEventForOffer(offer, offerIndexInGui, "webpageopen", "offer");
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
		// Interstitials have no GUI slot, so index 0 is passed, which is reported as 1.
		logEventForOffer(offer, 0, "open", "interstitial");
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
		logEventForOffer(offer, 0, "close", "interstitial");
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
		logEventForOffer(offer, 0, "clickthru", "interstitial");
	}
	@Override
	public void logDisplayEventForGUI() {
	}

	@Override
	public void logCloseEventForGUI() {
	}

	@Override
	public void logEmbedOpenForUrl(String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("null url param");
		}
		// Stored before logging, so a following activation event is attributed to this URL.
		lastUsedEmbedUrl = url;
		logEventForEmbed("open", null, url);
	}

	@Override
	public void logEmbedCloseForUrl(String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("null url param");
		}
		lastUsedEmbedUrl = url;
		logEventForEmbed("close", null, url);
	}
	@Override
	public void logEmbedActivateForGameId(String gameId) {
		if (gameId == null || gameId.isEmpty()) {
			throw new IllegalArgumentException("null gameId param");
		}
		// Activation needs an earlier embed open or close; without a stored URL this throws
		// IllegalStateException.
		if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		logEventForEmbed("activatestore", gameId, lastUsedEmbedUrl);
	}
	@Override
	public void logEmbedActivateForUrl(String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("null url param");
		}
		if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		logEventForEmbed("activateurl", url, lastUsedEmbedUrl);
	}

	@Override
	public void logEmbedActivateForFacebook() {
		if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		logEventForEmbed("activatefacebook", null, lastUsedEmbedUrl);
	}

	@Override
	public void logEmbedActivateForTwitter() {
		if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		logEventForEmbed("activatetwitter", null, lastUsedEmbedUrl);
	}

	@Override
	public void flushEvents() {
		// Sends all queued hits now instead of waiting for the 10-second dispatch period set in
		// init.
		googleAnalytics.dispatchLocalHits();
	}
}
