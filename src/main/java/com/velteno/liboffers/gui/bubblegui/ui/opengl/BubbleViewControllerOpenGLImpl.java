/*
 * Drives the OpenGL bubble GUI by turning offer and badge requests into Scenegraph nodes, counting
 * how many released offers are floating so that a tinted background layer switches on and off, and
 * stepping and drawing the shared Scenegraph each frame. Most public methods only queue a Runnable
 * on the OpenGLView, and the matching OnGLThread method then changes the Scenegraph,
 * TextureManager and ShaderProgramManager singletons there. Release and removal events reach this
 * class through the broadcast receiver created in initialise(). update() rebuilds the projection
 * matrix that openGLViewDrawInRect() draws with. cleanup() releases everything on the GL thread
 * and then tells the delegate on the UI thread.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/** View controller implementation for OpenGL based rendering
 *
 */

public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController {

    private static final String LOG_TAG = "OffersBubbleViewController";

    /**
     * Starts empty, so if cleanup() finishes before setViewControllerDelegate() is called, nobody
     * is notified.
     */
    private WeakReference<ViewControllerDelegate> vcDelegate = new WeakReference<ViewControllerDelegate>(null);

    /**
     * A 4x4 float matrix that update() writes and openGLViewDrawInRect() reads.
     */
    private float[] projectionMatrix = new float[16];
    private BubbleViewControllerBroadcastReceiver receiver;

    /**
     * Counts released offers that have not yet been removed. It is changed only inside queued
     * GL-thread runnables, and the background layer is turned off when it returns to 0.
     */
    private int numberOfOffersFloating;
    /**
     * volatile because the public setters and parseProperties() write this flag while queued
     * GL-thread runnables read and change it.
     */
    private volatile boolean backgroundLayerEnabled;
    private volatile boolean enableGreyBackgroundAfterAutoRelease;
    /**
     * Incremented once for each bubble created. The first bubble gets index 0, the next 1, and so
     * on, and the same index goes into the node data and to telemetry.
     */
    private int offerDisplayIndex;
    private OfferGuiTelemetryHandler offerGuiTelemetryHandler;

    public BubbleViewControllerOpenGLImpl(Context context) {
        super(context);
    }

    public BubbleViewControllerOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialise() {
        super.initialise();
        numberOfOffersFloating = 0;
        backgroundLayerEnabled = false;
        enableGreyBackgroundAfterAutoRelease = false;
        offerDisplayIndex = 0;
        // The receiver holds this controller weakly and calls offerReleased() and offerRemoved()
        // when matching broadcasts arrive.
        receiver = new BubbleViewControllerBroadcastReceiver(this, getContext());
    }

    public void addBubbleViewFromClass(Class<?> theClass) {
        OffersLog.d(LOG_TAG, "addBubbleViewFromClass: " + theClass);
        super.addOpenGLViewFromClass(theClass);
        checkScenegraphState();
    }

    public void onBubbleViewAdded(BubbleView aBubbleView) {
        OffersLog.d(LOG_TAG, "onBubbleViewAdded: " + aBubbleView);
        super.onOpenGLViewAdded((OpenGLView) aBubbleView);
        checkScenegraphState();
    }

    /**
     * If the shared Scenegraph still holds nodes when a GUI is being built, a release of the
     * Scenegraph, TextureManager and ShaderProgramManager singletons is queued on the GL thread,
     * so the new view starts from fresh instances.
     */
    private void checkScenegraphState() {
        int numberOfNodes = Scenegraph.getInstance().numberOfNodesInScene();
        if (numberOfNodes > 0) {
            OffersLog.w(LOG_TAG, "Scenegraph has " + numberOfNodes + " nodes active during GUI creation");

            OpenGLView view = getOpenGLView();
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    OffersLog.d(LOG_TAG, "Resetting scene");
                    Scenegraph.releaseInstance();
                    TextureManager.releaseInstance();
                    ShaderProgramManager.releaseInstance();
                }
            });
        }
    }

    public void initialise(HashMap<String, Object> initialisationData) {
        this.parseProperties(initialisationData);
    }

    /**
     * A key changes state only when it is present and differs from the current value. For example,
     * with the flag false, {"backgroundLayerEnabled": true} sets it and pushes it to the view, a
     * second identical call does nothing, and a missing key leaves the flag as it is.
     */
    public void parseProperties(HashMap<String, Object> properties) {
        Boolean enableBackgroundLayerObject = (Boolean) properties.get("backgroundLayerEnabled");
        if (enableBackgroundLayerObject != null && enableBackgroundLayerObject.booleanValue() != backgroundLayerEnabled) {
            backgroundLayerEnabled = enableBackgroundLayerObject.booleanValue();
            // The view may not exist yet, in which case only the stored flag changes.
            if (getOpenGLView() != null) {
                getOpenGLView().setBackgroundLayerEnabled(backgroundLayerEnabled);
            }
        }

        Boolean enableGreyBackgroundAfterAutoReleaseObj = (Boolean) properties.get("enableGreyBackgroundAfterAutoRelease");
        if (enableGreyBackgroundAfterAutoReleaseObj != null && enableGreyBackgroundAfterAutoReleaseObj.booleanValue()!= enableGreyBackgroundAfterAutoRelease) {
            enableGreyBackgroundAfterAutoRelease = enableGreyBackgroundAfterAutoReleaseObj.booleanValue();
        }
    }

    /**
     * There are two stages: the singletons are released on the GL thread, and only then is a
     * notification posted to the UI thread. This way the delegate hears of completion only after
     * all GL resources are gone.
     */
    public void cleanup() {
        OffersLog.d(LOG_TAG, "cleanup");
        OpenGLView oglView = getOpenGLView();

        oglView.queueEvent(new Runnable() {
            @Override
            public void run() {
                doCleanupOnGLThread();
                // Notify the delegate from the UI thread once clean up has run on the GL thread
                BubbleViewControllerOpenGLImpl.this.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Notify delegate that clean up has completed
                                ViewControllerDelegate delegate = vcDelegate.get();
                                if (delegate != null) {
                                    delegate.onViewControllerCleanupComplete();
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * The context is bound so that the texture and shader managers are released while their GL
     * context is current. It is unbound before the view's own cleanup and the superclass cleanup
     * run.
     */
    protected void doCleanupOnGLThread() {
        OffersLog.d(LOG_TAG, "doCleanupOnGLThread");
        OpenGLView oglView = getOpenGLView();

        oglView.bindContext();
        ThemeManager.releaseInstance();
        Scenegraph.releaseInstance();
        TextureManager.releaseInstance();
        ShaderProgramManager.releaseInstance();
        oglView.unbindContext();
        oglView.cleanup();
        super.doCleanup();
    }

    /**
     * Only the "releaseType" extra is copied into a new map, so the GL-thread work never reads the
     * Intent itself.
     */
    public void offerReleased(Intent intent) {
        OffersLog.d(LOG_TAG, "offerReleased");
        final HashMap<String, Object> dict = new HashMap<String, Object>(2);
        String releaseType = intent.getStringExtra("releaseType");
        if (releaseType != null) {
            dict.put("releaseType", releaseType);
        }
        getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                doOfferReleasedOnGLThread(dict);
            }
        });
    }

    /**
     * A grey background is forced only when the auto-release option is on, the layer is not
     * already enabled, and the release type is exactly "cornerTap". For example, a "cornerTap"
     * release with the option on and the layer disabled sets enableGreyBackground to true, while
     * any other release type leaves it false.
     */
    private void doOfferReleasedOnGLThread(HashMap<String, Object> data) {
        OffersLog.d(LOG_TAG, "doOfferReleasedOnGLThread");
        boolean enableGreyBackground = false;
        if (enableGreyBackgroundAfterAutoRelease && !backgroundLayerEnabled) {
            String releaseReason = (String)data.get("releaseType");
            if ("cornerTap".equals(releaseReason)) {
                enableGreyBackground = true;
            }
        }

        numberOfOffersFloating ++;
        OffersLog.d(LOG_TAG, "Number of offers floating =  " + numberOfOffersFloating);
        if (numberOfOffersFloating > 0) {
            // The first floating offer activates the layer: it optionally enables grey, sets a
            // black target colour with alpha 0x80 (128 of 255, about half opacity) when the layer
            // is enabled, marks the layer active, and broadcasts "offerBackgroundLayerActive" with
            // active set to true.
            if (!getOpenGLView().isBackgroundLayerActive()) {
                if (enableGreyBackground) {
                    backgroundLayerEnabled = true;
                    getOpenGLView().setBackgroundLayerEnabled(backgroundLayerEnabled);
                }
                if (backgroundLayerEnabled) {
                    getOpenGLView().setTargetBackgroundColour(Color.argb(0x80, 0, 0, 0));
                }
                getOpenGLView().setBackgroundLayerActive(true);

                Intent bgLayerIntent = new Intent("offerBackgroundLayerActive");
                bgLayerIntent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(bgLayerIntent);
            }
            else {
                // The layer is already active, so no broadcast is sent, but a cornerTap
                // auto-release can still switch on the grey tint.
                if (enableGreyBackground && !backgroundLayerEnabled) {
                    backgroundLayerEnabled = true;
                    getOpenGLView().setBackgroundLayerEnabled(backgroundLayerEnabled);
                    getOpenGLView().setTargetBackgroundColour(Color.argb(0x80, 0, 0, 0));
                }
            }
        }
    }

    public void offerRemoved(Intent intent) {
        OffersLog.d(LOG_TAG, "offerRemoved");
        getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                doOfferRemovedOnGLThread();
            }
        });
    }

    /**
     * Two releases bring the count to 2. The first removal leaves it at 1 and changes nothing, and
     * the second brings it to 0. At 0, the target colour is set to 0 (fully transparent) if the
     * layer is enabled, the layer is deactivated, and active=false is broadcast.
     */
    private void doOfferRemovedOnGLThread() {
        OffersLog.d(LOG_TAG, "doOfferRemovedOnGLThread");
        numberOfOffersFloating --;

        OffersLog.d(LOG_TAG, "Number of offers floating =  " + numberOfOffersFloating);
        if (numberOfOffersFloating == 0 && getOpenGLView().isBackgroundLayerActive()) {
            if (backgroundLayerEnabled) {
                getOpenGLView().setTargetBackgroundColour(0);
            }
            getOpenGLView().setBackgroundLayerActive(false);

            Intent bgLayerIntent = new Intent("offerBackgroundLayerActive");
            bgLayerIntent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(bgLayerIntent);
        }
    }

    private void setupGL() {
    }

    private void tearDownGL() {
        final OpenGLView oglView = getOpenGLView();
        oglView.cleanup();
    }

    /**
     * Besides nodes already in the scene, this also counts bubble nodes the Scenegraph has queued
     * for creation or addition, so bubbles still being built are included.
     */
    public int numberOfBubblesActive() {
        Class<BubbleNodeOpenGLImpl> theClass = BubbleNodeOpenGLImpl.class;
        int numberOfBubblesInScene = Scenegraph.getInstance().numberOfNodesInSceneOfType(theClass);
        int numberOfBubblesToBeCreated = Scenegraph.getInstance().numberOfNodesToBeCreatedOfType(theClass);
        int numberOfBubblesToBeAdded = Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType(theClass);
        return numberOfBubblesInScene + numberOfBubblesToBeCreated + numberOfBubblesToBeAdded;
    }

    @Override
    public void updateBubbleViewForOffer(Offer offer, final HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "updateBubbleViewForOffer");
        getOpenGLView().queueEvent(new UpdateBubbleViewForOfferRunnable(offer, initialisationData, this));
    }

    /**
     * Carries the offer and its data map to the GL thread and holds a strong reference to the
     * controller until it runs.
     */
    private static class UpdateBubbleViewForOfferRunnable implements Runnable {
        private final Offer offer;
        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl target;

        UpdateBubbleViewForOfferRunnable(Offer offer, HashMap<String, Object> initialisationData,
                BubbleViewControllerOpenGLImpl target ) {
            this.offer = offer;
            this.initialisationData = initialisationData;
            this.target = target;
        }

        @Override
        public void run() {
            target.updateBubbleViewForOfferOnGLThread(offer, initialisationData);
        }
    }

    /**
     * Writes "offerData", "index" and "emitterClassName" into the caller's map, then has the
     * Scenegraph create a bubble node from it. The same index is reported to the telemetry
     * handler, and the counter is then advanced for the next bubble.
     */
    private void updateBubbleViewForOfferOnGLThread(Offer offer, HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "updateBubbleViewForOfferOnGLThread");
        initialisationData.put("offerData", offer);
        Integer index = offerDisplayIndex;
        initialisationData.put("index", index);
        String emitterClassName = EmitterNodeOpenGLImpl.class.getName();
        initialisationData.put("emitterClassName", emitterClassName);
        String nodeClass = BubbleNodeOpenGLImpl.class.getName();
        Scenegraph.getInstance().createNode(nodeClass, Boolean.valueOf(false), initialisationData, this.getContext());

        offerGuiTelemetryHandler.offerWasDisplayedWithIndex(offer, index);

        offerDisplayIndex ++;
    }

    public void setBackgroundLayerEnabled(boolean aBool) {
        backgroundLayerEnabled = aBool;
    }

    public boolean backgroundLayerEnabled ( ) {
        return backgroundLayerEnabled;
    }

    public void updateBadgeNotification(final HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "updateBadgeNotification");
        getOpenGLView().queueEvent(new UpdateBadgeNotificationRunnable(initialisationData, this));
    }

    /**
     * Carries the badge data map to the GL thread together with a strong reference to the
     * controller.
     */
    private static class UpdateBadgeNotificationRunnable implements Runnable {
        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl target;

        UpdateBadgeNotificationRunnable(HashMap<String, Object> initialisationData,
                BubbleViewControllerOpenGLImpl target ) {
            this.initialisationData = initialisationData;
            this.target = target;
        }

        @Override
        public void run() {
            target.updateBadgeNotificationOnGLThread(initialisationData);
        }
    }

    /**
     * Adds this controller as "parentview" to the caller's map before asking the Scenegraph to
     * create a badge node from it.
     */
    private void updateBadgeNotificationOnGLThread(HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "updateBadgeNotificationOnGLThread");
        initialisationData.put("parentview", this);
        String nodeClass = BadgeNodeOpenGLImpl.class.getName();
        Scenegraph.getInstance().createNode(nodeClass, Boolean.valueOf(true), initialisationData, this.getContext());
    }

    public void removeBadgeNotification() {
        OffersLog.d(LOG_TAG, "removeBadgeNotification");
        getOpenGLView().queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        removeBadgeNotificationOnGlThread();
                    }
                }
        );

    }

    /**
     * Sends a message with identifier "shutdown" to badge nodes only when at least one is in the
     * scene. It is public and can also be called directly on the GL thread.
     */
    public void removeBadgeNotificationOnGlThread() {
        OffersLog.d(LOG_TAG, "removeBadgeNotificationOnGlThread");
        int badgeNodes = Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class);
        if (badgeNodes != 0) {
            HashMap<String, Object> message = new HashMap<String, Object>(1);
            message.put("identifier", "shutdown");
            Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeOpenGLImpl.class, message);
        }
    }

    @Override
    public void update() {
        double timestep = timeSinceLastUpdate();
        // tie time step to a nominal fixed timer, e.g. 30 Hz refresh
        double nominalTimestepFactor = timestep / 0.0333333333;
        OpenGLView oglView = getOpenGLView();

        Rect bounds = oglView.getBounds();
        // Builds an orthographic projection in which x runs over 0 to width and y over 0 to height
        // in view pixels, with depth from -1 to 1.
        Matrix.orthoM(projectionMatrix, 0, 0.0f, (float) bounds.width(), 0.0f, (float) bounds.height(),
                -1.0f, 1.0f);
        oglView.bindContext();
        try {
            Scenegraph.getInstance().update(timestep, nominalTimestepFactor);
        }
        catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to update scenegraph");
            e.printStackTrace();
        }

        oglView.updateWithTimestep(timestep, nominalTimestepFactor);
        oglView.unbindContext();
    }

    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect rect) {

        // Clear the rendering surface.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Render the scene with the projection matrix computed in update().
        Scenegraph.getInstance().drawWithProjectionMatrix(projectionMatrix);
    }

    @Override
    public void setViewControllerDelegate(ViewControllerDelegate viewControllerDelegate) {
        // Replaces the previous delegate, again holding it weakly.
        vcDelegate = new WeakReference<ViewControllerDelegate>(viewControllerDelegate);
    }

    @Override
    public void setTelemetryHandler(OfferGuiTelemetryHandler handler) {
        // updateBubbleViewForOfferOnGLThread() reports each displayed bubble to this handler.
        offerGuiTelemetryHandler = handler;
    }
}
