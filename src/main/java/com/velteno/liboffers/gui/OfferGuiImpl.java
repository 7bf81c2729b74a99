/*
 * Draws offer bubbles as an overlay on a running Activity and decides when each bubble is
 * released. initialise must run first: it stores the config, session and telemetry handler and
 * loads the bubble template from the active theme. startDrawingOverActivity then finds or creates
 * the bubble view controller, and the inner receiver turns local broadcasts into release
 * decisions. determineIfAnyOffersShouldBeDisplayed and showNextOffer choose auto-release or
 * corner-tap bubbles. Each release is logged in offersReleaseList, whose size, last timing and
 * offer ids feed later delay and filter calculations. Deactivation shuts down the receiver and
 * finishes in onViewControllerCleanupComplete, which notifies the listener.
 */
package com.velteno.liboffers.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static com.velteno.liboffers.OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
import static com.velteno.liboffers.OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;

/**
 * GUI to draw the Offers GUI on top of an already running Activity.
 */
public class OfferGuiImpl implements OfferGui, ViewControllerDelegate {

    private static final String LOG_TAG = "OffersGUI";

    /**
     * Spacing in seconds between successive auto-released bubbles. It is also the gap
     * calculateDelayTimeForRelease keeps after the previous release before an auto-release batch
     * starts.
     */
    private static final double BUBBLE_AUTORELEASE_TIME = 1.1;
    /**
     * Extra seconds added before the first bubble of every auto-release batch, so even an empty
     * release history gives that bubble a 0.5 s intro delay.
     */
    private static final double BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME = 0.5;
    /**
     * Gap in seconds kept after the previous release before a corner-tap bubble is scheduled from
     * determineIfAnyOffersShouldBeDisplayed.
     */
    private static final double BUBBLE_RELEASE_TIME = 5.0;
    /**
     * Cap on simultaneous bubbles, used only while offerConfig is null.
     */
    private static final Integer DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TO_DISPLAY = 3;
    /**
     * Corner-tap release count used while offerConfig is null.
     * numberOfOffersToReleaseFromTheCorner raises any lower value to 1.
     */
    private static final Integer DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TAP_TO_RELEASE = 1;

    /**
     * Null until initialise or offerDataUpdatedWithConfig supplies one. Every config getter in
     * this class falls back to a built-in default while it is null.
     */
    private OfferConfig offerConfig;
    /**
     * Held weakly, so the session wrappers near the end of the class return false, 0 or null once
     * the session has been collected.
     */
    private WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<>(null);
    /**
     * A live referent marks a deactivation in progress. The field is reset to an empty reference
     * after the listener is notified, which lets the next deactivation proceed.
     */
    private WeakReference<OfferGuiDeactivateListener> deactivationListener = new WeakReference<>(null);
    private OfferGuiTelemetryHandler offerGuiTelemetryHandler;

    /**
     * Cast to View and ViewController elsewhere, so any instance stored here must implement both
     * as well as BubbleViewController, or those casts throw.
     */
    private BubbleViewController offerGUIViewController;
    /**
     * Recreated on every startDrawingOverActivity and shut down before replacement or on
     * deactivation, so only one registration feeds this object at a time.
     */
    private OfferGuiBroadcastReceiver receiver;

    /**
     * Template of bubble parameters: built-in defaults, or the theme's bubble.xml contents when
     * that loads. releaseOffer copies it for each offer and never writes into it.
     */
    private HashMap<String, Object> offerInitialisationData;
    /**
     * One map per released offer with keys "offer", "timestamp" and "delay". Its size is counted
     * against the auto-release quota, its last entry sets the next delay, and its offer ids form
     * the filter passed to the session.
     */
    private List<HashMap<String, Object>> offersReleaseList = new ArrayList<>();
    /**
     * Allows at most one corner-tap bubble at a time. It is set when a corner-tap offer is
     * released and cleared by initialise, by showNextOffer and when cleanup completes.
     */
    private boolean cornerBubbleVisible;

    private OffersFrameInterval frameInterval;
    private OffersCorner cornerToDisplayFrom;
    private OffersUpdateMethod updateMethod;

    /**
     * Used for the tablet check and for reading theme XML during initialisation.
     */
    private Context context;

    public OfferGuiImpl(Context context) {

        this.context = context;
    }

    /**
     * Validates both required collaborators before changing any state. The theme is set before the
     * template is loaded because offerInitialisationDataFromFile reads the active theme and throws
     * when none is set.
     */
    public void initialise(OfferConfig configuration, String theme, OfferGuiSession guiSession, OfferGuiTelemetryHandler guiTelemetryHandler) {
        OffersLog.d(LOG_TAG, "initialise");

        if (guiSession == null) {
            throw new IllegalArgumentException("No GUI session");

        }

        if (guiTelemetryHandler == null) {
            throw new IllegalArgumentException("No telemetry handler");

        }

        // Before trying to initialise the offer data we need to set the theme
        ThemeManager.getInstance().setTheme(theme);

        offerConfig = configuration;
        offerGuiSession = new WeakReference<>(guiSession);
        offerGuiTelemetryHandler = guiTelemetryHandler;
        // No corner bubble can exist before drawing starts, so the flag starts cleared.
        cornerBubbleVisible = false;

        /*Default values*/
        cornerToDisplayFrom = OFFERS_CORNER_BOTTOM_LEFT;
        // Defaults that startDrawingOverActivity and onRestoreInstanceState later overwrite.
        frameInterval = OFFERS_FRAME_INTERVAL_LOW;
        updateMethod = OfferSession.OffersUpdateMethod.TIMER;

        setupOfferInitialisationData();

    }


    /**
     * A null configuration keeps the previous config but still re-evaluates the display. Only
     * flags that are non-null are put in the properties map sent to an existing controller.
     */
    public void offerDataUpdatedWithConfig(OfferConfig configuration) {
        OffersLog.d(LOG_TAG, "offerConfigUpdated");

        if (configuration != null) {

            offerConfig = configuration;

            if (offerGUIViewController != null) {
                HashMap<String, Object> properties = new HashMap<>(2);

                Boolean greyBackground = offerConfig.getGreyBackground();
                if (greyBackground != null) {
                    properties.put("backgroundLayerEnabled", greyBackground);
                }

                Boolean enableGreyBackgroundAfterAutoRelease = offerConfig.getEnableGreyBackgroundAfterAutoRelease();
                if (enableGreyBackgroundAfterAutoRelease != null) {
                    properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);
                }
                offerGUIViewController.parseProperties(properties);
            }
        }

        // Runs even when no view controller exists yet; the method then only logs.
        determineIfAnyOffersShouldBeDisplayed();
    }

    public OffersFrameInterval frameInterval() {

        return frameInterval;
    }

    /**
     * Only stores the value. startDrawingOverActivity overwrites it with its own argument before
     * passing it to the controller.
     */
    public void setFrameInterval(OffersFrameInterval frameInterval) {

        this.frameInterval = frameInterval;
    }

    public OffersUpdateMethod updateMethod() {

        return updateMethod;
    }

    public void setUpdateMethod(OffersUpdateMethod updateMethod) {

        this.updateMethod = updateMethod;
    }

    /**
     * Order matters: the receiver is replaced first, then the controller is found in the layout or
     * created, and the delegate and telemetry are attached. Next the bubble view is reused or
     * created, the frame interval is applied, a new controller is added to the window, and it is
     * made visible with the config flags. Offers are then evaluated after a short delay.
     */
    public void startDrawingOverActivity(final Activity activity, OffersCorner corner, OffersFrameInterval frameInterval) {
        OffersLog.d(LOG_TAG, "startDrawingOverActivity");

        // Unregisters the previous receiver so broadcasts are not delivered twice after a second
        // start.
        if (receiver != null) {
            receiver.shutdown();
        }
        // Registers on the application context, so the registration is not tied to this Activity
        // instance.
        receiver = new OfferGuiBroadcastReceiver(this, activity.getApplication());

        cornerToDisplayFrom = corner;
        this.frameInterval = frameInterval;

        DeviceUtils.clearCacheData();

        // Only a controller created here needs adding to the window; one found by id is already
        // part of the Activity's layout.
        boolean addViewsToViewHierarchy = false;

        offerGUIViewController = findOfferGUIViewController(activity);
        if (offerGUIViewController == null) {
            offerGUIViewController = createOfferGUIViewControllerInstance(activity);
            addViewsToViewHierarchy = true;
        }

        offerGUIViewController.setTelemetryHandler(offerGuiTelemetryHandler);
        offerGUIViewController.setViewControllerDelegate(this);

        // A BubbleView declared in the layout is handed to the controller; otherwise the
        // controller creates an OpenGL bubble view itself.
        BubbleView bubbleView = findOfferGUIView(activity);
        if (bubbleView != null) {
            offerGUIViewController.onBubbleViewAdded(bubbleView);

        } else {
            offerGUIViewController.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
        }

        ((ViewController) offerGUIViewController).setFrameInterval(this.frameInterval);

        if (addViewsToViewHierarchy) {
            addOfferGUIViewToActivity(activity);
        }

        // Makes isUIActive report true from this point, even for a controller previously hidden by
        // onViewControllerCleanupComplete.
        offerGUIViewController.setVisibility(View.VISIBLE);

        // Only flags present in the config are added, so an empty map is passed when offerConfig
        // is null or both flags are null.
        HashMap<String, Object> properties = new HashMap<>(2);

        if (offerConfig != null) {
            Boolean greyBackground = offerConfig.getGreyBackground();
            if (greyBackground != null) {
                properties.put("backgroundLayerEnabled", greyBackground);
            }

            Boolean enableGreyBackgroundAfterAutoRelease = offerConfig.getEnableGreyBackgroundAfterAutoRelease();
            if (enableGreyBackgroundAfterAutoRelease != null) {
                properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);
            }
        }

        offerGUIViewController.parseProperties(properties);

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // with a Looper. The 100 ms post defers the first evaluation until after this call
        // returns.
        if (offerGUISessionOfferDataAvailable()) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    determineIfAnyOffersShouldBeDisplayed();
                }
            }, 100);
        }

        OffersLog.d(LOG_TAG, "Finished startDrawingOverActivity");
    }

    /**
     * Pausing and resuming only forward to the controller and do nothing before drawing starts.
     */
    public void pauseDrawing() {
        OffersLog.d(LOG_TAG, "pauseDrawing");

        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).setPaused(true);
        }
    }

    public void resumeDrawing() {
        OffersLog.d(LOG_TAG, "resumeDrawing");

        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).setPaused(false);
        }
    }

    /**
     * Only one deactivation runs at a time while the previous listener is still reachable. With
     * shouldSkipCleanup the completion runs synchronously. Otherwise the controller's cleanup runs
     * and the listener is notified only when onViewControllerCleanupComplete is called.
     */
    public void deactivateUiWithListener(OfferGuiDeactivateListener listener, boolean shouldSkipCleanup) {

        // The listener is held weakly, so if an earlier listener was collected this guard no
        // longer blocks a second deactivation.
        if (deactivationListener.get() != null) {

            OffersLog.d(LOG_TAG, "Offers GUI is already in the process of being deactivated");
            return;
        }

        OffersLog.d(LOG_TAG, "deactivateUiWithListener");

        deactivationListener = new WeakReference<>(listener);

        // Stops broadcasts first so no release is triggered while the views are being torn down.
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }

        if (shouldSkipCleanup) {
            onViewControllerCleanupComplete();

        } else if (offerGUIViewController != null) {
            offerGUIViewController.cleanup();
        }
    }

    /**
     * A controller with a ViewGroup parent is removed and dropped, so the next
     * startDrawingOverActivity must find or create one. Without such a parent it is only hidden
     * and kept. The listener is then notified once and cleared.
     */
    public void onViewControllerCleanupComplete() {
        OffersLog.d(LOG_TAG, "onViewControllerCleanupComplete");

        if (offerGUIViewController != null) {

            ViewParent parent = ((View) offerGUIViewController).getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView((View) offerGUIViewController);
                offerGUIViewController = null;

            } else {
                offerGUIViewController.setVisibility(View.GONE);
            }
        }

        // Any corner bubble went away with the view, so a later corner-tap release must not be
        // blocked.
        cornerBubbleVisible = false;

        if (deactivationListener != null) {
            OfferGuiDeactivateListener listener = deactivationListener.get();
            if (listener != null) {
                listener.deactivateUIComplete();
            }
            deactivationListener = new WeakReference<>(null);
        }
    }

    public void removeView() {  }

    /**
     * True only when a controller exists and is VISIBLE; a hidden, retained controller reports
     * false.
     */
    public boolean isUIActive() {
        boolean uiActive = false;

        if (offerGUIViewController != null) {
            uiActive = offerGUIViewController.getVisibility() == View.VISIBLE;
        }

        return uiActive;
    }

    /**
     * Stores enum ordinals, which onRestoreInstanceState turns back with values(), so reordering
     * these enums changes what a saved state restores to. The three fields are dereferenced, so
     * initialise must have run first.
     */
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        outState.putInt("offerUICorner", cornerToDisplayFrom.ordinal());
        outState.putInt("offerUIFrameInterval", frameInterval.ordinal());
        outState.putInt("offerUIUpdateMethod", updateMethod.ordinal());
    }

    /**
     * A missing key reads as 0 and restores the first constant of each enum; an ordinal past the
     * end of values() throws.
     */
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        int corner = savedInstanceState.getInt("offerUICorner");
        int frameInterval = savedInstanceState.getInt("offerUIFrameInterval");
        int updateMethod = savedInstanceState.getInt("offerUIUpdateMethod");

        cornerToDisplayFrom = OffersCorner.values()[corner];
        this.frameInterval = OffersFrameInterval.values()[frameInterval];
        this.updateMethod = OffersUpdateMethod.values()[updateMethod];

    }

    public void onConfigurationChanged(final Activity activity, Configuration newConfig) {  }

    /**
     * Forwards the Activity lifecycle to the renderer when a controller exists.
     */
    public void onPause() {

        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).onPause();
        }
    }

    public void onResume() {

        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).onResume();
        }
    }

    /**
     * Looks up a view with the resource name "VeltenoBubbleViewController" in the host app's
     * package. getIdentifier returns 0 when the app defines no such id. Any failure, including a
     * ClassCastException when the view with that id is another type, is logged and yields null, so
     * the caller creates a new controller.
     */
    private BubbleViewController findOfferGUIViewController(Activity activity) {
        BubbleViewController existingViewController = null;

        try {
            int id = activity.getResources().getIdentifier(
                    "VeltenoBubbleViewController",
                    "id",
                    activity.getApplicationContext().getPackageName());

            existingViewController = (BubbleViewController) activity.findViewById(id);

        } catch (Throwable e) {
            OffersLog.w(LOG_TAG, "Exception occurred whilst checking for ViewController in layout: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return existingViewController;
    }

    /**
     * Built on the application context rather than the Activity.
     */
    private BubbleViewController createOfferGUIViewControllerInstance(Activity activity) {
        return new BubbleViewControllerOpenGLImpl(activity.getApplication());
    }

    /**
     * Same lookup for a layout-declared bubble view named "VeltenoBubbleView". A failure yields
     * null, and the controller then creates its own OpenGL view.
     */
    private BubbleView findOfferGUIView(Activity activity) {
        BubbleView existingView = null;

        try {
            int id = activity.getResources().getIdentifier(
                    "VeltenoBubbleView",
                    "id",
                    activity.getApplicationContext().getPackageName());

            existingView = (BubbleView) activity.findViewById(id);

        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Exception occurred whilst checking for View in layout: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return existingView;
    }

    /**
     * Adds the controller as a full-window overlay above the Activity's existing content.
     */
    private void addOfferGUIViewToActivity(Activity activity) {
        OffersLog.d(LOG_TAG, "addOfferGUIViewToActivity: " + activity.toString(), true, true);

        activity.getWindow().addContentView((View) offerGUIViewController, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * The config value is used as is, with no clamping.
     */
    public int maximumNumberOfOffersToDisplay() {
        int maxNumberOfOffersToDisplay = DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TO_DISPLAY;

        if (offerConfig != null) {
            maxNumberOfOffersToDisplay = offerConfig.getNumberOfOffers();
        }

        return maxNumberOfOffersToDisplay;
    }

    /**
     * Clamped to at least 1, so a config value of 0 or less still releases one bubble per corner
     * tap.
     */
    public int numberOfOffersToReleaseFromTheCorner() {
        int numberOfOffersToRelease = DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TAP_TO_RELEASE;

        if (offerConfig != null) {
            numberOfOffersToRelease = offerConfig.getNumberOfOffersCornerTap();
        }

        numberOfOffersToRelease = Math.max(numberOfOffersToRelease, 1);

        return numberOfOffersToRelease;
    }

    /**
     * Without a config nothing is auto-released, so determineIfAnyOffersShouldBeDisplayed goes
     * straight to the corner-tap branch.
     */
    public int numberOfOffersToAutoRelease() {

        int numberToAutoRelease = 0;

        if (offerConfig != null) {
            numberToAutoRelease = offerConfig.getNumberOfOffersAutoReleased();
        }

        return numberToAutoRelease;
    }

    /**
     * When true, every release path first asks the session whether the required count of offers is
     * ready in order.
     */
    public boolean releaseOffersInOrder() {

        boolean releaseInOrder = false;

        if (offerConfig != null) {
            releaseInOrder = offerConfig.getEnforceOrder();
        }

        return releaseInOrder;
    }

    /**
     * Reflects the session's count, which is 0 once the session is collected.
     */
    public int numberOfNewOffersToDisplay() {
        return offerGUISessionRemainingNewOffersToDisplay();
    }

    /**
     * Multiplier passed with every released bubble; 1.0 leaves the size unchanged.
     */
    public float sizeScaleFactor() {
        float sizeScale = 1.0f;

        if (offerConfig != null) {
            sizeScale = offerConfig.getBubbleSizeAdjust().floatValue();
        }

        return sizeScale;
    }

    /**
     * Multiplier for the bubble's corner position, passed with every released bubble.
     */
    public float cornerOffsetScaleFactor() {
        float cornerScaleFactor = 1.0f;

        if (offerConfig != null) {
            cornerScaleFactor = offerConfig.getCornerPositionAdjust().floatValue();
        }

        return cornerScaleFactor;
    }

    /**
     * Defaults are built first, then the theme file replaces the whole map rather than merging
     * into it. The defaults therefore survive only when loading throws.
     */
    private void setupOfferInitialisationData() {

        setupOfferInitialisationDataWithDefaults();
        loadOfferInitialisationData();
    }

    /**
     * Parameters every bubble receives unless the theme file loads: image asset names, size,
     * speeds, wobble and pop settings.
     */
    private void setupOfferInitialisationDataWithDefaults() {

        HashMap<String, Object> initialisationData = new HashMap<>(26);

        // Default parameters
        initialisationData.put("image", "bubble_bg.png");
        initialisationData.put("reflection", "bubble_fg.png");
        initialisationData.put("popSprayImage", "pop_particle.png");
        initialisationData.put("popSplashImage", "pop_splash.png");
        initialisationData.put("cornerHighlightImage", "bubble_highlight.png");
        initialisationData.put("reflectionsEnabled", true);
        initialisationData.put("size", 128.0f);
        initialisationData.put("speed", 30.0f);
        initialisationData.put("rotationRateZ", 4.0f);
        initialisationData.put("releaseSpeed", 1000.0f);
        initialisationData.put("releaseAngle", 45.0f);
        initialisationData.put("iconScale", 0.65f);
        initialisationData.put("cornerPulseIconEnabled", true);
        initialisationData.put("cornerPulseIconTimer", 5.0f);
        initialisationData.put("cornerPulseIconCount", 2);
        initialisationData.put("floatingPopMethod", 1);
        initialisationData.put("floatingWobbleXAmplitude", 10.25f);
        initialisationData.put("floatingWobbleXFrequency", 2.25f);
        initialisationData.put("floatingWobbleYAmplitude", 8.75f);
        initialisationData.put("floatingWobbleYFrequency", 4.75f);
        initialisationData.put("collisionToNodeAmplitude", 5.0f);
        initialisationData.put("collisionToNodeFrequency", 50.0f);
        initialisationData.put("floatingSpeedDampen", 0.9f);
        initialisationData.put("floatingAngleChangeEnabled", true);
        initialisationData.put("floatingAngleChange", 35.0f);
        initialisationData.put("floatingAngleChangeTime", 1.0f);

        offerInitialisationData = initialisationData;
    }

    /**
     * Tablets read bubble.xml from data/layout-large and other devices from data/layout.
     */
    private void loadOfferInitialisationData() {

        try {
            String subdirectory;

            subdirectory = "data/layout";
            if (DeviceUtils.isRunningOnTabletDevice(context)) {
                subdirectory = "data/layout-large";

            }
            // Replaces the default map entirely with the file's contents.
            offerInitialisationData = offerInitialisationDataFromFile("bubble.xml", subdirectory);

        } catch (Exception e) {

            OffersLog.e("Offers", "Failed to load initialisation data from theme");
            OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * Requires ThemeManager to hold an active theme, which initialise arranges by setting the
     * theme first.
     */
    private HashMap<String, Object> offerInitialisationDataFromFile(String asset, String subdirectory) {

        Theme activeTheme = ThemeManager.getInstance().activeTheme();
        if (activeTheme == null) {
            throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");

        }

        return activeTheme.hashMapWithContentsOfXMLFile(asset, context, subdirectory);
    }

    /**
     * After an offer is activated, displayed offers are re-evaluated 2 seconds later.
     */
    public void offerActivated(Intent intent) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                determineIfAnyOffersShouldBeDisplayed();
            }
        }, 2000);
    }

    /**
     * After an offer is closed, the freed slot is re-evaluated 500 ms later.
     */
    public void offerClosed(Intent intent) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                determineIfAnyOffersShouldBeDisplayed();
            }
        }, 500);
    }

    /**
     * Handles a tap on the corner. For a release count of 3 with no release history, two
     * auto-release bubbles get delays of 0.5 s and 1.6 s, and the returned 2.7 s is the corner
     * bubble's delay. A count of 1 releases only the corner bubble with no delay.
     */
    public void showNextOffer(Intent intent) {
        OffersLog.d(LOG_TAG, "showNextOffer");

        // Dereferences the controller, so this assumes drawing has started.
        removeBadgeNotification();

        int numberOfBubblesToRelease = numberOfOffersToReleaseFromTheCorner();
        boolean attemptReleaseOfOffers = true;

        if (releaseOffersInOrder()) {
            attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfBubblesToRelease);
        }

        if (attemptReleaseOfOffers) {

            // Cleared before the release so canReleaseOfferAsCornerTap(true) lets a new corner
            // bubble replace the one just tapped.
            cornerBubbleVisible = false;

            double delayTime = 0.0;

            // One of the bubbles is the corner-tap bubble itself, so only the rest are
            // auto-released.
            int numberOfBubblesLeftToRelease = numberOfBubblesToRelease - 1;
            if (numberOfBubblesLeftToRelease > 0) {
                delayTime = attemptReleaseOfAutoReleaseOffers(numberOfBubblesLeftToRelease);
            }

            attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
        }
    }

    /**
     * Reads the offer id from the "offerid" extra.
     */
    public void showBadgeNotification(Intent intent) {

        String offerId = intent.getStringExtra("offerid");
        updateBadgeNotificationForOffer(offerId);
    }

    /**
     * Returns how long to wait so the next bubble appears at least defaultReleaseTime after the
     * previous one appeared. The previous bubble's own delay is added to its timestamp because the
     * timestamp marks when it was scheduled. For example, a last delay of 0.5 s recorded 0.8 s ago
     * with a 1.1 s default gives 0.5 + 1.1 - 0.8 = 0.8 s; recorded 2 s ago it gives 0.
     */
    private double calculateDelayTimeForRelease(double defaultReleaseTime) {
        double delayTime = 0;

        if (offersReleaseList.size() > 0) {
            HashMap<String, Object> lastReleaseData = offersReleaseList.get(offersReleaseList.size() - 1);
            if (lastReleaseData != null) {
                Date releaseTimestamp = (Date) lastReleaseData.get("timestamp");

                double delayTimeinSeconds = (Double) lastReleaseData.get("delay");
                Date currentTimeStamp = new Date();

                // Date.getTime is in milliseconds, so dividing by 1000.0 gives fractional seconds.
                double timeSinceLastReleaseSecs = (currentTimeStamp.getTime() - releaseTimestamp.getTime()) / 1000.0;

                OffersLog.d(LOG_TAG, "Time since last release: " + timeSinceLastReleaseSecs);

                if (timeSinceLastReleaseSecs > (delayTimeinSeconds + defaultReleaseTime)) {
                    delayTime = 0;

                } else {
                    delayTime = (delayTimeinSeconds + defaultReleaseTime) - timeSinceLastReleaseSecs;
                }
            }
        }

        return delayTime;
    }

    /**
     * Does nothing while the number of active bubbles is at the cap. While the auto-release quota,
     * counted against every release so far, is unmet, it schedules the rest and posts itself
     * again. Once the quota is met, it schedules one corner-tap bubble spaced from the last
     * release.
     */
    private void determineIfAnyOffersShouldBeDisplayed() {
        OffersLog.d(LOG_TAG, "determineIfAnyOffersShouldBeDisplayed");

        if (offerGUIViewController == null) {
            OffersLog.d(LOG_TAG, "No view controller setup when trying to determine if any bubbles should be displayed");

        } else {

            try {
                int numberOfBubblesActive = offerGUIViewController.numberOfBubblesActive();

                if (numberOfBubblesActive < maximumNumberOfOffersToDisplay()) {

                    int numberOfBubblesReleased = offersReleaseList.size();
                    // Every entry in the release list counts, corner-tap ones included. A quota of
                    // 3 with 1 release so far leaves 2.
                    int numberOfBubblesLeftToAutorelease = numberOfOffersToAutoRelease() - numberOfBubblesReleased;

                    if (numberOfBubblesLeftToAutorelease > 0) {

                        boolean attemptReleaseOfOffers = true;

                        if (releaseOffersInOrder()) {
                            attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfBubblesLeftToAutorelease);
                        }

                        if (attemptReleaseOfOffers) {

                            attemptReleaseOfAutoReleaseOffers(numberOfBubblesLeftToAutorelease);

                            // Re-runs on the next loop pass, when the release list has grown, so
                            // the quota check can move on to the corner-tap branch.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    determineIfAnyOffersShouldBeDisplayed();
                                }
                            });
                        }

                    } else {

                        boolean attemptReleaseOfOffers = true;

                        if (releaseOffersInOrder()) {
                            attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(1);
                        }

                        if (attemptReleaseOfOffers) {

                            // Keeps a BUBBLE_RELEASE_TIME gap after the previous bubble appeared
                            // before the corner bubble is shown.
                            double delayTime = calculateDelayTimeForRelease(BUBBLE_RELEASE_TIME);

                            attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
                        }
                    }

                } else {
                    OffersLog.d(LOG_TAG, "Max number of offers to display reached");
                }

            } catch (Throwable throwable) {

                OffersLog.e(LOG_TAG, "Exception occurred when trying to determine the next offers to show - " + throwable);
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Schedules the bubbles with delays that step by BUBBLE_AUTORELEASE_TIME and returns the delay
     * after the last one. With an empty history and 2 offers, bubbles get 0.5 s and 1.6 s and 2.7
     * s is returned.
     */
    private double attemptReleaseOfAutoReleaseOffers(Integer numberOfOffersToRelease) {

        double delayTime = calculateDelayTimeForRelease(BUBBLE_AUTORELEASE_TIME);
        delayTime = delayTime + BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME;

        for (int i = 0; i < numberOfOffersToRelease; i++) {

            attemptReleaseOfAutoReleasedOfferAfterDelay(delayTime);
            delayTime = delayTime + BUBBLE_AUTORELEASE_TIME;
        }

        return delayTime;
    }

    /**
     * Auto-release bubbles pass cornerTap false, so they are not blocked by a visible corner
     * bubble, only by the cap and by the availability of data.
     */
    private void attemptReleaseOfAutoReleasedOfferAfterDelay(double delayTime) {

        OffersLog.d(LOG_TAG, "Attempting to release auto-release offer with " + delayTime + " seconds delay");

        if (canReleaseOfferAsCornerTap(false)) {
            releaseNextOfferAsCornerTap(false, delayTime);

        } else {
            OffersLog.d(LOG_TAG, "Unable to release auto-release offer yet");
        }
    }

    /**
     * A corner-tap release is skipped while cornerBubbleVisible is set.
     */
    private void attemptReleaseOfCornerTapOfferAfterDelay(double delayTime) {

        OffersLog.d(LOG_TAG, "Attempting to release corner tap offer with " + delayTime + " seconds delay");

        if (canReleaseOfferAsCornerTap(true)) {
            releaseNextOfferAsCornerTap(true, delayTime);

        } else {
            OffersLog.d(LOG_TAG, "Unable to release corner tap offer yet");
        }

    }

    /**
     * Requires a controller, since it is dereferenced. It checks the cap first, then session data,
     * and only for corner taps whether a corner bubble is already showing.
     */
    private boolean canReleaseOfferAsCornerTap(boolean cornerTap) {
        boolean canReleaseOffer = false;

        int numberOfBubblesActive = offerGUIViewController.numberOfBubblesActive();

        if (numberOfBubblesActive < maximumNumberOfOffersToDisplay()) {

            if (offerGUISessionOfferDataAvailable()) {

                if (!cornerTap) {

                    canReleaseOffer = true;

                } else if (cornerBubbleVisible == false) {

                    canReleaseOffer = true;

                } else {

                    OffersLog.d(LOG_TAG, "Corner offer already visible when trying to release another corner tap offer");
                }

            } else {
                OffersLog.d(LOG_TAG, "No more offers to display when trying to release");
            }

        } else {
            OffersLog.d(LOG_TAG, "Max number of offers to display reached when trying to release");
        }

        return canReleaseOffer;
    }

    /**
     * Asks the session for the next offer that is not among those already released. The release is
     * recorded with its schedule time and delay, which calculateDelayTimeForRelease and the quota
     * count rely on.
     */
    private void releaseNextOfferAsCornerTap(final Boolean cornerTap, final double delayTime) {
        OffersLog.d(LOG_TAG, "Releasing offer: [" + cornerTap + "][" + delayTime + "]");

        ArrayList<String> offersReleased = buildOffersReleasedFilterArray();
        Offer serverOfferData = offerGUISessionNextOfferDataFromListUsingFilter(offersReleased);

        if (serverOfferData != null) {
            releaseOffer(serverOfferData, delayTime, cornerTap);

            Date timestamp = new Date();
            HashMap<String, Object> offerReleaseData = new HashMap<>(3);
            offerReleaseData.put("offer", serverOfferData);
            offerReleaseData.put("timestamp", timestamp);
            offerReleaseData.put("delay", delayTime);

            offersReleaseList.add(offerReleaseData);

            // Marks the corner slot as taken so no second corner bubble is released until
            // showNextOffer or cleanup clears it.
            if (cornerTap) {
                cornerBubbleVisible = true;
            }

        } else {

            OffersLog.d(LOG_TAG, "Offer data available but no offer ready for release");
        }
    }

    /**
     * Collects the id strings of offers already released, skipping entries with no offer, for the
     * session to filter against.
     */
    private ArrayList<String> buildOffersReleasedFilterArray() {
        ArrayList<String> offersReleased = new ArrayList<>(offersReleaseList.size());

        for (HashMap<String, Object> offerReleaseData : offersReleaseList) {
            Offer offer = (Offer) offerReleaseData.get("offer");
            if (offer != null) {
                offersReleased.add(offer.getId().toString());
            }
        }

        return offersReleased;
    }

    /**
     * Copies the template so per-offer keys are not left in the shared map. The copy gets the
     * delay, corner, scale factors, session and telemetry handler. Any exception from the
     * controller is logged and swallowed.
     */
    private void releaseOffer(Offer serverOfferData, double delayTime, boolean cornerTap) {
        OffersLog.d(LOG_TAG, "releaseOffer");

        try {

            HashMap<String, Object> initialisationData = new HashMap<>(offerInitialisationData);

            // The "tapToRelease" key is added only for corner-tap releases; auto-released bubbles
            // have no such entry.
            if (cornerTap) {
                initialisationData.put("tapToRelease", cornerTap);
            }

            initialisationData.put("introDelayTime", delayTime);
            initialisationData.put("corner", cornerToDisplayFrom);
            initialisationData.put("sizeScaleFactor", sizeScaleFactor());
            initialisationData.put("cornerOffsetScaleFactor", cornerOffsetScaleFactor());
            // Null when the session has been collected.
            initialisationData.put("guiSession", offerGuiSession.get());
            initialisationData.put("telemetryHandler", offerGuiTelemetryHandler);

            offerGUIViewController.updateBubbleViewForOffer(serverOfferData, initialisationData);

        } catch (Throwable e) {
            OffersLog.d(LOG_TAG, "Error when trying to release the next offer");
            e.printStackTrace();
        }

    }

    private void removeBadgeNotification() {

        offerGUIViewController.removeBadgeNotification();
    }

    /**
     * The badge number is the free bubble slots plus one, capped by the session's new-offer count.
     * With a cap of 3, 2 active bubbles and 1 new offer, it shows "1". Nothing is shown when the
     * count is 0 or the offer was already displayed.
     */
    private void updateBadgeNotificationForOffer(String offerId) {

        int numberOfBubblesActive = offerGUIViewController.numberOfBubblesActive();

        int numberOfBubblesRemainingToDisplay = maximumNumberOfOffersToDisplay() - numberOfBubblesActive + 1;

        if (numberOfNewOffersToDisplay() < numberOfBubblesRemainingToDisplay) {
            numberOfBubblesRemainingToDisplay = numberOfNewOffersToDisplay();
        }


        if (numberOfBubblesRemainingToDisplay > 0) {
            boolean offerHasBeenSeen = offerGUISessionHasOfferBeenDisplayed(offerId);

            if (!offerHasBeenSeen) {

                HashMap<String, Object> badgeData = new HashMap<>(2);
                badgeData.put("identifier", "update");
                badgeData.put("corner", cornerToDisplayFrom);

                String badgeNumberString = Integer.toString(numberOfBubblesRemainingToDisplay);
                badgeData.put("text", badgeNumberString);

                offerGUIViewController.updateBadgeNotification(badgeData);
            }
        }
    }

    /**
     * Reports false when the session has been collected, which lets the badge show.
     */
    private Boolean offerGUISessionHasOfferBeenDisplayed(String offerId) {

        OfferGuiSession session = offerGuiSession.get();

        return session != null ? session.hasOfferBeenDisplayed(offerId) : false;
    }

    /**
     * Reports 0 when the session has been collected, which suppresses the badge.
     */
    private Integer offerGUISessionRemainingNewOffersToDisplay() {

        OfferGuiSession session = offerGuiSession.get();

        return session != null ? session.remainingNewOffersToDisplay() : 0;
    }

    /**
     * Returns null when the session has been collected, and the caller then records no release.
     */
    private Offer offerGUISessionNextOfferDataFromListUsingFilter(ArrayList<String> offersReleased) {

        Offer offer = null;
        OfferGuiSession session = offerGuiSession.get();

        if (session != null) {
            offer = session.nextOfferDataFromListUsingFilter(offersReleased);
        }
        return offer;
    }

    /**
     * Reports false when the session has been collected, which blocks every release.
     */
    private boolean offerGUISessionOfferDataAvailable() {

        OfferGuiSession session = offerGuiSession.get();

        return session != null ? session.offerDataAvailable() : false;
    }

    /**
     * Passes the released ids so the session judges readiness among offers not yet shown. Reports
     * false without a session.
     */
    private boolean offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(int numberOfOffersToTest) {

        ArrayList<String> offersReleased = buildOffersReleasedFilterArray();

        OfferGuiSession session = offerGuiSession.get();

        return session != null ? session
                .areOffersWithCountReadyInOrder(numberOfOffersToTest, offersReleased) : false;
    }

    /**
     * Registers itself with LocalBroadcastManager for four actions on construction. It holds its
     * owner weakly, so the registration does not keep the GUI reachable. An event that arrives
     * after the owner is collected is ignored.
     */
    private class OfferGuiBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<OfferGuiImpl> owner = new WeakReference<>(null);
        private Context context;

        public OfferGuiBroadcastReceiver(OfferGuiImpl owner, Context context) {

            this.owner = new WeakReference<>(owner);
            this.context = context;

            // Each action is registered through a separate filter; shutdown removes all of them
            // with one call.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("shownextoffer"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("showbadgenotification"));
        }

        /**
         * Dispatches each action to the matching owner method; any other action is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("shownextoffer")) {
                OfferGuiImpl offerGui = owner.get();
                if (offerGui != null) {
                    offerGui.showNextOffer(intent);
                }

            } else if (action.equals("activateoffer")) {
                OfferGuiImpl offerGui = owner.get();
                if (offerGui != null) {
                    offerGui.offerActivated(intent);
                }

            } else if (action.equals("closeoffer")) {
                OfferGuiImpl offerGui = owner.get();
                if (offerGui != null) {
                    offerGui.offerClosed(intent);
                }

            } else if (action.equals("showbadgenotification")) {
                OfferGuiImpl offerGui = owner.get();
                if (offerGui != null) {
                    offerGui.showBadgeNotification(intent);
                }
            }

        }

        /**
         * Removes every filter registered for this receiver. It must be called before the receiver
         * is dropped, or the receiver stays registered.
         */
        public void shutdown() {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);

        }
    }
}
