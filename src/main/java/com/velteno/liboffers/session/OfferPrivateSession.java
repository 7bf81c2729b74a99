package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.AnnotationsClosedown;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.api.Scope;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 *
 * Private offer session through which the OfferGui (and potentially other clients)
 * of the offers library can perform actions on the offers system, and gather information
 * about the offers layer that they would otherwise not have access to
 * (such as offerset data etc).
 *
 */
@EBean(scope = Scope.Singleton)
public class OfferPrivateSession implements OfferGuiSession, OfferDownloadController.OfferDownloadControllerListener, AnnotationsClosedown, OfferGUIControllerDelegate {

    /** Tag used for logging. */
    private static final String TAG = "Offers";

    /** Enable usage of the activation dialog? */
    private static final boolean ENABLE_ACTIVATION_DIALOG = true;



    /** Android Context. */
    private Context context;

    /** offerGUIController. */
    private OfferGUIController offerGUIController;

    /** List of Offers being managed. */
    private List<Offer> offersList;

    /** List of DisplayedOffers being tracked. */
    private List<String> offersDisplayed;
    
    /** Listener for events specific to this offer session. */
    private WeakReference<OfferSessionListener> offerSessionListener = new WeakReference<OfferSessionListener>(null);

    /** BroadcastReceiver for private events. */
    private OfferPrivateSessionBroadcastReceiver receiver = null;

    /** Tracking Objects. **/
    @Bean
    AnalyticsPostController analyticsPostController;

    /** DownloadController. **/
    @Bean(OfferDownloadControllerImpl.class)
    OfferDownloadController offerDownloadController;
    
    /** Cache. **/
    @Bean
    Cache cache;
    
    @Bean(OfferActivationHandlerImpl.class)
    OfferActivationHandler offerActivationHandler;

    /** Offer for activation after a dialog displays. */
    private Offer offerToDisplayAfterActivationDialog = null;

    /** Data for activation after a dialog displays. */
    private HashMap<String, Object> offerActivationData = null;
    
    /** Optional. Theme for offers - used when decoding offerset data. */
    private String offerTheme;

    /** Activity to use for activity overlay. */
    private Activity activityForOfferGui = null;

    /** Timer for the initial activation delay. */
    private Timer activationTimer = null;

    /** Default Constructor. */
    public OfferPrivateSession(Context context) {
        this.context = context;
    }
    
    private class OfferPrivateSessionBroadcastReceiver extends BroadcastReceiver {
        /**
         * Held weakly so that LocalBroadcastManager, which keeps the registered receiver, does not
         * keep the session alive through it.
         */
        private WeakReference<OfferPrivateSession> owner = new WeakReference<OfferPrivateSession>(null);
        private Context context;

        /**
         * Receiver for intents that need to be communicated between activities.
         * @param owner Offer session instance.
         * @param context Android context
         */
        public OfferPrivateSessionBroadcastReceiver(OfferPrivateSession owner, Context context) {
            this.owner = new WeakReference<OfferPrivateSession>(owner);
            this.context = context;
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerBackgroundLayerActive"));
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the owning session has been collected are ignored.
            if ((intent.getAction().equals("offerBackgroundLayerActive")) && (owner.get() != null)) {
                owner.get().offerBackgroundChanged(intent);
            }
        }
        
        /** Ensure this object relinquishes all it's references and holdings. */
        public void shutdown() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
    
    /**
     * Function handles changes
     * of the offers background layer - some parts of the system
     * aren't needed that frequently.
     * @param intent Intent containing the broadcast data.
     */
    public void offerBackgroundChanged(Intent intent) {
        // A broadcast without the "active" extra counts as inactive and reports offersClosed.
        Boolean activated = intent.getBooleanExtra("active", false);
        if (activated) {
            OfferSessionListener listener = offerSessionListener.get();
            if (listener != null) listener.offersReleased();
        } else {
            OfferSessionListener listener = offerSessionListener.get();
            if (listener != null) listener.offersClosed();
        }
    }
    
    
    /**
     * Initialise the Offers library.
     *
     * This will create a background operation to download the latest
     * config file from the offers server.
     *
     */
    public void init(final OfferSessionListener listener, final String theme, final OfferSession.StoreType storeType) {
        // Both lists must exist before startDownload below, because OfferDownloaded adds to
        // offersList and the count methods read both.
        offersList = new ArrayList<Offer>(10);
        offersDisplayed = new ArrayList<String>(10);

        offerTheme = theme;
        // Held weakly so this singleton does not keep the caller's listener alive; every callback
        // checks get() for null first.
        offerSessionListener = new WeakReference<OfferSessionListener>(listener);
        offerGUIController = new OfferGUIController(this);

        // Registration happens here, so closeSession must only be called after init, since it
        // calls shutdown on this receiver.
        receiver = new OfferPrivateSessionBroadcastReceiver(this, context);
        cache.clearCacheOfAllItemsExpiringBefore(new Date());
        String offersServerUrl = null;
        try {
            offersServerUrl = URLDecoder.decode("http%3A%2F%2Foffers.example", "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Falls back to the literal URL when decoding throws (leaving null) or yields an empty
        // string.
        if (null == offersServerUrl || 0 == offersServerUrl.length()) {
            offersServerUrl = "http://offers.example";
        }
        offerDownloadController.startDownload(offersServerUrl, storeType, this);
        
        String config = "release";
        OffersLog.publicAPI(TAG, "*** [Offers] v" + Config.SDK_VERSION + " build " + Config.SDK_BUILD_NUMBER + " (" + config + ") ***");
    }
    
    
    public void closeSession() {
        // Runs first, while offerGUIController is still set, because deactivateUI uses it.
        deactivateUI(true);

        // clean up the offersList
        offersList.clear();
        offersList = null;

        offersDisplayed.clear();
        offersDisplayed = null;

        offerTheme = null;

        // Set to null rather than an empty reference, so the listener callbacks below must not run
        // after closeSession.
        offerSessionListener = null;

        offerGUIController = null;

        receiver.shutdown();
        receiver = null;
    }



    /**
     * Activates an OfferGUI over the specified Activity.
     *
     * If another OfferGui is already active, this method is a no-op and returns.
     * @param activity  activity that should be used for the offer GUI.
     * @param corner - the Corner of the screen the Offer GUI will be placed.
     * @param frameInterval - the frame interval the corner offer will be placed and removed.
     */
    public void activateUIOverActivity (final Activity activity, 
                                        final OfferSession.OffersCorner corner,
                                        final OfferSession.OffersFrameInterval frameInterval) {
        if (activity == null)
            throw new IllegalArgumentException("Invalid activity specified");

        // Stored before the early returns, so a later activation dialog uses the most recently
        // supplied activity even when the UI is already up.
        activityForOfferGui = activity;

        if (isUIActive()) {
            OffersLog.d(TAG, "UI already active");
            return;
        } else if (activationTimer != null) {
            OffersLog.d(TAG, "UI activation timer already active");
            return;
        }

        HashMap<String, Object> properties = new HashMap<String, Object>(2);
        properties.put("activity", activity);
        properties.put("corner", corner);
        properties.put("frameinterval", frameInterval);

        attemptUIActivationWithDictionary(properties);
    }

    private void attemptUIActivationWithDictionary(HashMap<String, Object> properties) {
        // timeSinceFirstActivationExpired always returns true, so the UI is always shown at once
        // and no timer is ever created.
        if (!timeSinceFirstActivationExpired()) createActivationTimerWithDictionary(properties);
        else showUIWithDictionary(properties);
    }
    
    /** The initial activation delay is not used, so the wait time always counts as expired. */
    private boolean timeSinceFirstActivationExpired() {
        return true;
    }

    private void createActivationTimerWithDictionary(final HashMap<String, Object> properties) {
    }

    private void stopActivationTimer() {
    }

    private double remainingTimeSinceFirstActivation(Date firstActivationTimestamp) {
        return 0;
    }


    private void showUIOnTimerCompletion(Timer theTimer) {
    }

    private void showUIWithDictionary(HashMap<String, Object> properties) {
        /** Activity to use for activity overlay. */
        Activity activity = (Activity) properties.get("activity");

        /**  - the Corner of the screen the Offer GUI will be placed. */
        OfferSession.OffersCorner corner = (OfferSession.OffersCorner)properties.get("corner");

        /** the frame interval the corner offer will be placed and removed. */
        OfferSession.OffersFrameInterval frameInterval = (OfferSession.OffersFrameInterval)properties.get("frameinterval");

        OfferConfig offerConfig = offerDownloadController.getCurrentOfferConfig();
        OfferGuiTelemetryHandler telemetryHandler = analyticsPostController.getOfferGuiTelemetryHandler();

        offerGUIController.setFrameInterval(frameInterval);
        offerGUIController.activateUIOverActivity(activity, offerConfig, offerTheme, corner, this, telemetryHandler);
    }
    
    /**
     * Deactivate the OfferGUI the offer session is currently displaying.
     * @param immediately - Set to false to allow Offer GUI to animate and/or fade out. TRUE prevents this.
     */
    public void deactivateUI(boolean immediately) {

        // We can stop the activation timer here, if needed
        activityForOfferGui = null;
        // Clearing activityForOfferGui first makes a dialog that is still on its way to the UI
        // thread fail its state check rather than show.
        stopActivationTimer();

        if (!isUIActive()) {
            OffersLog.d(TAG, "UI already inactive");
            return;
        }

        offerGUIController.deactivateUI(immediately);
    }

    /**
     * Check to see if the UI (had been activated) but is showing, or is currently inactive (e.g. not activation or not shown).
     * @return true if UI has been successfully activated and is showing or already executing its activate phase.
     */
    public boolean isUIActive() {
        // A pending activation timer counts as active even though the controller shows nothing
        // yet.
        return (activationTimer != null) ? true : offerGUIController.isUIActive();
    }


    /**
     * {@link Activity.onSaveInstanceState} bubbled from OfferSession,
     * allows us to save UI state if needed. Passes call on to controller.
     *
     * @param activity Used to save the state on.
     * @param outState The Bundle to store and restore instance information on.
     */
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d(TAG, "onSaveInstanceState");

        offerGUIController.onSaveInstanceState(activity, outState);
    }
    
    /**
     * {@link Activity.onRestoreInstanceState} bubbled from OfferSession,
     * allows us to restore UI state if needed.
     *
     * @param activity Used to restore the state on.
     * @param savedInstanceState The Bundle to store and restore instance information on.
     */
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        OffersLog.d(TAG, "onRestoreInstanceState");
        
        // Restores only when the bundle carries the offerUIWasActive key; otherwise the controller
        // is left untouched.
        if (savedInstanceState.containsKey("offerUIWasActive")) {
            OffersLog.d(TAG, "UI was active.  Restoring....");
            offerGUIController.onRestoreInstanceState(activity, savedInstanceState);
        }
    }


    /**
     * {@link Activity.onConfigurationChanged} bubbled from OfferSession,
     * allows us to reset UI placement. Passes call on to controller.
     *
     * @param activity Used to save the state on.
     * @param newConfig Used store and restore instance information on.
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d(TAG, "onConfigurationChanged");

        offerGUIController.onConfigurationChanged(activity, newConfig);
    }
    
    
    
    /**
     * {@link Activity.onPause} bubbled from OfferSession.
     */
    public void onPause() {
        offerGUIController.onPause();
    }
    
    /**
     * {@link Activity.onResume} bubbled from OfferSession.
     */
    public void onResume() {
        offerGUIController.onResume();
    }

    /* Methods for gathering Offer Data */

    /**
     * Checking for the existence of offer data.
     *
     * @return true if at least 1 offer is in the offerslist
     */
    @Override
    public boolean offerDataAvailable() {
        // Unlike remainingNewOffersToDisplay there is no null check, so this must be called
        // between init and closeSession.
        return (offersList.size() > 0);
    }

    /**
     * Gets number of new offers that should be displayed (ie. not already released)
     *
     * @return the number of new offers
     */
    @Override
    public int remainingNewOffersToDisplay() {
        // Counts offers whose id is not in offersDisplayed. For example, 3 loaded offers with 1 id
        // displayed gives 2. Returns 0 after closeSession or before any download.
        int totalNew = 0;
        if ((offersList != null) && (offersList.size() > 0)) {
            for (Offer offer : offersList) {
                boolean offerAlreadyDisplayed = false;
                for (String releasedOfferId : offersDisplayed) {
                    if (releasedOfferId.equals(offer.getId().toString())) {
                        offerAlreadyDisplayed = true;
                        break;
                    }
                }
                if (offerAlreadyDisplayed == false) totalNew++;
            }
        }
        return totalNew;
    }

    /**
     * Marks offer as included in the list of offers released to the GUI.
     * @param offerId id of the offer that was released. - cannot be nil
     */
    public void addOfferToDisplayedList(String offerId) {
        // Duplicates are not checked, so an id released twice is stored twice; contains and the
        // counts are unaffected.
        if ((offerId == null) || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offer Id specified when adding offer to the displayed list");
        } else {
            offersDisplayed.add(offerId);
        }
    }


    /**
     * Checks to see if an offer has been released to the GUI
     * @param offerId candidate id
     * @return true if it has already been displayed.
     */
    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        if ((offerId == null) || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offerId supplied");
        }
        return offersDisplayed.contains(offerId);
    }

    /**
     * Fetches the next unreleased offer from the loaded config.
     *
     * @param displayedOffers The list of offers to filter from the result.
     * @return If it exists the Offer object representing the next unreleased offer otherwise null.
     * @throws IllegalArgumentException Thrown if displayedOffers is null.
     */
    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers) {

        if (null == displayedOffers) {
            throw new IllegalArgumentException("Null displayedOffers");
        }
        // Returns the first ready, unfiltered offer in download order. The filter is the caller's
        // list, not offersDisplayed.
        if (offersList.size() > 0) {
            for (Offer offer : offersList) {
                boolean offerAlreadyDisplayed = false;
                for (String releasedOfferId : displayedOffers) {
                    if (releasedOfferId.compareTo(offer.getId().toString()) == 0) {
                        offerAlreadyDisplayed = true;
                        break;
                    }
                }
                if (offerAlreadyDisplayed == false)
                    if (offer.readyToDisplay()) return offer;
            }
        }
        return null;
    }


    /**
     * Determines whether a 'run' (sequence) of excluded offers are immediately followed by
     * a sequence of non-excluded ready offers of a given length.
     *
     * @param numberOfOffersToTest The desired length of the non-excluded offer sequence.
     * @param excludedOfferIds     An array of string offer ids that should be excluded from the sequence search.
     * @return TRUE if there are that many offers in the correct sequence (or the sequence runs to the last offer), or FALSE if not
     * @throws IllegalArgumentException Thrown if excludeOfferIds is null and numberOfOffersToTest is not 0.
     */
    @Override
    public boolean areOffersWithCountReadyInOrder(Integer numberOfOffersToTest, ArrayList<String> excludedOfferIds) {

        if (0 == numberOfOffersToTest) {
            return false;
        }

        if (null == excludedOfferIds) {
            throw new IllegalArgumentException("Null displayedOffers");
        }
        // Leading excluded offers are skipped. Once counting starts, an excluded offer or a
        // non-ready offer ends the run with false. Reaching the requested count, or reaching the
        // last offer while counting, gives true. Example: offers [X excluded, A ready, B ready, C]
        // with count 2 returns true at B. With [A ready, X excluded, B ready] and count 2 it
        // returns false. An empty list returns false. A null count throws NullPointerException
        // when unboxed at the zero check.
        Integer offersReadyCount = 0;
        boolean sequenceOfMatchedOffersStarted = false;

        for (Offer offer : offersList) {
            boolean offerAlreadyDisplayed = false;
            for (String releasedOfferId : excludedOfferIds) {
                if (releasedOfferId.compareTo(offer.getId().toString()) == 0) {
                    offerAlreadyDisplayed = true;
                    break;
                }
            }
            if (offerAlreadyDisplayed == false) {
                if (offer.readyToDisplay()) {
                    offersReadyCount++;

                    // if we've just reached the required number of unexcluded offers, then return immediately
                    if (offersReadyCount.equals(numberOfOffersToTest)) {
                        sequenceOfMatchedOffersStarted = true;
                        break;
                    }

                    // otherwise check to see if this is the last offer or not, and if it is
                    // return TRUE - even if there aren't at least the number requested

                    Offer lastObject = offersList.get(offersList.size() - 1);
                    // Compares by reference against the final list element, so a short run that
                    // reaches the end of the list still succeeds.
                    if (lastObject == offer) {
                        sequenceOfMatchedOffersStarted = true;
                        break;
                    }
                } else {
                    // a non-excluded offer that isn't ready ends the sequence
                    break;
                }
            } else {
                // Excluded offers are passed over only before the first ready offer has been
                // counted.
                if(offersReadyCount == 0) { // we haven't started counting any yet
                    continue;
                }
                break;
            }
        }

        return sequenceOfMatchedOffersStarted;
    }

    /** Simple Accessor for the current offer config. */
    @Override
    public OfferConfig getOfferConfig() {
        // Returns null instead of throwing when the bean was not injected.
        return (offerDownloadController != null) ? offerDownloadController.getCurrentOfferConfig() : null;
    }

    /* Methods bubbled from OfferDownloadControllerListener */

    /** Downloading the offer failed so there's nothing to do. */
    @Override
    public void OfferDownloadControllerFailed(String error) {

    }

    /**
     * Offers config was downloaded, pass to analytics and GUI components.
     *
     * @param offerConfig Offers contained within the updated config.
     */
    @Override
    public void OfferDataUpdatedWithConfig(OfferConfig offerConfig) {
        // Any failure here is logged and swallowed, so it never propagates back into the download
        // controller.
        try {
            if ((offerConfig != null) && (analyticsPostController != null)) {
                analyticsPostController.offerConfigUpdated(offerConfig);
                analyticsPostController.getAnalyticsPoster().logSessionStartEvent();
                // The activation handler only gets an analytics poster once a non-null config has
                // arrived.
                offerActivationHandler.setAnalyticsPoster(analyticsPostController.getAnalyticsPoster());
            }
            // The GUI controller is notified even when offerConfig is null.
            offerGUIController.offerDataUpdatedWithConfig(offerConfig);
        } catch (Throwable e) {
            OffersLog.w(TAG, "Exception occurred in OfferDataUpdatedWithConfig: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Each offer that downloads successfully is added to the list of offers.
     *
     * @param offer Downloaded offer.
     */
    @Override
    public void OfferDownloaded(Offer offer) {
        // Offers that finish downloading after closeSession are dropped, because the list is null
        // then.
        if (offersList != null) {
            offersList.add(offer);
        }


    }

    @Background
    void displayActivationDialog(OfferActivationHandler.DialogType dialogType, Offer offer, HashMap<String, Object> data) { 
        // Reads activityForOfferGui on the background thread. The UI-thread method below checks
        // the field again, because deactivateUI may clear it in between.
        Activity activityForDialog = activityForOfferGui;
        doDisplayActivationDialog(activityForDialog, dialogType, offer, data);
    }
    
    @UiThread
    void doDisplayActivationDialog(Activity activityForDialog, OfferActivationHandler.DialogType dialogType, Offer offer, HashMap<String, Object> data) {
        if (offer == null) throw new IllegalArgumentException("No offer to display after dialog");
        if (activityForOfferGui == null) throw new IllegalStateException("No activity saved for dialog");
        // Only URL dialogs are accepted, so the branch below always applies.
        if (!(dialogType == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL)) {
            throw new IllegalArgumentException("Only URL dialog type supported");
        }

        // Kept in fields that the OK handler reads when pressed, so a dialog shown later replaces
        // what an earlier dialog's OK would activate.
        offerToDisplayAfterActivationDialog = offer;
        offerActivationData = data;
        AlertDialog.Builder builder = new AlertDialog.Builder(activityForDialog);

        if (dialogType == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            builder.setCancelable(true)
                    .setTitle("Open Web Page")
                    .setMessage("You are about to leave the game to view an offer in the web browser. Would you like to proceed?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            offerActivationHandler.activateOffer(offerToDisplayAfterActivationDialog, offerActivationData);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling leads to the empty cancel listener, so the offer is not
                            // activated.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }
        AlertDialog dialog = builder.create();
        OffersLog.d(TAG, "Showing activation dialog");
        dialog.show();
    }
    
    /**
     * Automatically called when a bubble is tapped or a button is pressed inside the Offer GUI.
     *
     * @param offer Offer class to activate.
     * @throws IllegalArgumentException Invalid index.
     * @param activationIndex  - The index of the offer for analytics
     */
    @Override
    public void activateOfferWithIndex(Offer offer, Integer activationIndex) throws IllegalArgumentException {
        // Null and negative indexes are rejected; zero is allowed.
        if ((activationIndex == null) || (activationIndex < 0)) {
            throw new IllegalArgumentException("Invalid index specified for offer");
        }
        HashMap<String, Object> data = new HashMap<String, Object>(1);
        data.put("index", activationIndex);

        OffersLog.d(TAG, "Offer activated with [type " + offer.getType() + "][idx " + activationIndex + "]");

        // With a dialog, activation happens later and asynchronously, only if OK is pressed.
        // Otherwise it happens immediately on the calling thread.
        OfferActivationHandler.DialogType dialogType = offerActivationHandler.isDialogRequiredForOffer(offer);
        if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED) {
            displayActivationDialog(dialogType, offer, data);
        } else {
            offerActivationHandler.activateOffer(offer, data);
        }
    }

    /**
     * Called when an offer is actually released from the UI.
     */
    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        addOfferToDisplayedList(offer.getId().toString());
    }

    @Override
    public void annotationsClosedown() {
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(this, OfferPrivateSession_.class);
    }

    /**
     * Called by the OfferGUIController when it is about to display the offers UI
     */
    @Override
    public void guiControllerWillTakeOverScreen() {
        // The host is asked to pause drawing before the offers UI takes the screen.
        // guiControllerWillResignScreen restarts it.
        OfferSessionListener listener = offerSessionListener.get();
        if (listener != null) listener.pauseDrawing();
    }

    /**
     * Called by the OfferGUIController when it has removed the offers UI
     */
    @Override
    public void guiControllerWillResignScreen() {
        OfferSessionListener listener = offerSessionListener.get();
        if (listener != null) listener.restartDrawing();
    }
}
