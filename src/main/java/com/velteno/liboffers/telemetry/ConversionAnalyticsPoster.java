/*
 * Forwards two telemetry events to a ConversionController: a one-time session start, and an
 * appstore open that carries the offer's target bundle id. init must run first, because it stores
 * the controller, the poster that receives conversions, and the app name used in every post. Both
 * posting methods need an advertising id and return quietly without one. The session start is
 * remembered in private SharedPreferences, so after one successful post it is never sent again,
 * while a failed post leaves the flag unset and the next call retries.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

@EBean(scope = Scope.Singleton)
public class ConversionAnalyticsPoster implements AnalyticsPoster {
	
	/**
	 * Preferences file and key holding the flag that marks the session start as already posted.
	 */
	private final static String PREFS_NAME = "ConversionAnalyticsPoster";
	private final static String PREFS_KEY_START = "start";
	
	@RootContext
	Context context;
	
	String appName;
	String appVersion;
	
	@Bean
	UuidUtils uuidUtils;
	
	AnalyticsPoster analyticsPoster;
	ConversionController conversionController;
	
	/**
	 * Both collaborators are checked before anything is stored. A missing app name or version from
	 * DeviceUtils falls back to "Unknown", so later log lines and posts never carry null.
	 */
	public void init(ConversionController conversionController, AnalyticsPoster analyticsPoster) {
        if (conversionController == null) {
        	throw new IllegalArgumentException("Conversion controller not supplied");
        }
        if (analyticsPoster == null) {
        	throw new IllegalArgumentException("No analytics poster supplied");
        }
		
		appName = DeviceUtils.getApplicationName(context);
		if (appName == null) {
			appName = "Unknown";
		}
		
		appVersion = DeviceUtils.getApplicationVersion(context);
		if (appVersion == null) {
			appVersion = "Unknown";
		}
		
		this.analyticsPoster = analyticsPoster;
        this.conversionController = conversionController;
	}
	
	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
		return offerConfig.telemetryStreamsConversionEnabled();
	}
	
	/**
	 * commit writes synchronously, so the flag is on disk before the calling method goes on to
	 * forward any conversion.
	 */
	public void setPrefsOnUiThread(String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
		OffersLog.d("Offers", "Conversion - Saved prefs [" + key + " / " + value + "]");
	}

	@Override
	@Background
	public void logSessionStartEvent() {
		String id = uuidUtils.advertisingIdentifier();
		if (id == null){
			OffersLog.w("Offers", "Advertising id unavailable for conversion");
			return;
		}
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean hasPostedSessionStart = prefs.getBoolean(PREFS_KEY_START, false);
		
		if (hasPostedSessionStart == false) { // Post the event first
			OffersLog.d("Offers", "Conversion - posting session start event [app " + appName + "]");
			
			// The outcome is read from the container straight after the call, so success, reason
			// and result must already be set when postStartEvent returns.
			CallbackContainer<ConversionResponse> callbackContainer = new CallbackContainer<ConversionResponse>();
			conversionController.postStartEvent(callbackContainer, id, appName);
			if (callbackContainer.getSuccess() == false) {
				OffersLog.e("Offers", "Conversion - failed to post session start [err " + callbackContainer.getReason() + "]");
			} else {
				OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv " + (callbackContainer.getResult() != null) + "]");
                setPrefsOnUiThread(PREFS_KEY_START, true);
                // A non-null result means the post was matched to a source. Its source id goes to
                // the poster given to init, for example GoogleAnalyticsPoster, which records it as
                // an offer conversion.
                if (callbackContainer.getResult() != null) { // if it was a conversion, then tee it up
                    this.analyticsPoster.logPurchaseConversionEventWithSourceId(callbackContainer.getResult().getSourceId());
                }
			}
		}
	}
	
	@Override
	@Background
	public void logAppstoreOpenEventForOffer(Offer offer, int index) {
		String id = uuidUtils.advertisingIdentifier();
		if (id == null){
			OffersLog.w("Offers", "Advertising id unavailable for conversion");
			return;
		}
		
		OffersLog.d("Offers", "Conversion - posting appstore open event [offer " + offer.getName() + "][target " + offer.getTargetBundleId() + "][id " + id + "][appName " + appName + "]");
		
		// Without a target bundle id there is nothing to post to the store endpoint, so the event
		// is dropped after logging the whole offer.
		if (offer.getTargetBundleId() == null || offer.getTargetBundleId().isEmpty() == true) {
			OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer " + offer + "]");
			return;
		}
		
		CallbackContainer<String> callbackContainer = new CallbackContainer<String>();
		conversionController.postStoreEvent(callbackContainer, id, appName, offer.getTargetBundleId());
		if (callbackContainer.getSuccess() == false) {
			OffersLog.e("Offers", "Conversion - failed to post appstore event [err " + callbackContainer.getReason() + "]");
		} else {
			OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
		}
	}

	/**
	 * Only the session start and appstore open events reach the conversion controller; this method
	 * and the remaining interface methods do nothing here.
	 */
	@Override
	public void logPurchaseConversionEventWithSourceId(String sourceId) {
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, int index) {
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, int index) {
	}

	@Override
	public void logCloseEventForOffer(Offer offer, int index) {
	}

	@Override
	public void logActivateEventForOffer(Offer offer, int index) {
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, int index) {
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
	}

	@Override
	public void logDisplayEventForGUI() {
	}

	@Override
	public void logCloseEventForGUI() {
	}

	@Override
	public void logEmbedOpenForUrl(String url) {
	}

	@Override
	public void logEmbedCloseForUrl(String url) {
	}

	@Override
	public void logEmbedActivateForGameId(String gameId) {
	}

	@Override
	public void logEmbedActivateForUrl(String url) {
	}

	@Override
	public void logEmbedActivateForFacebook() {
	}

	@Override
	public void logEmbedActivateForTwitter() {
	}

	@Override
	public void logAdvertisingIdAvailabilityEvent() {
	}

	@Override
	public void flushEvents() {
	}
}
