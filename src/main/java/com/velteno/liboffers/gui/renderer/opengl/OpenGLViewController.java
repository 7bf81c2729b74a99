/*
 * Hosts an OpenGLView inside a FrameLayout and drives its update and draw cycle. An UpdateProxy
 * created in initialise is stopped and restarted whenever the frame interval or update method
 * changes. doUpdate asks the view for a frame, while doUIUpdate and doUIDraw run the update and
 * render steps, and updateTimestamps plus a tolerance check time each update. The update method
 * also picks the view's render mode: on demand for TIMER, continuous otherwise. The view is held
 * weakly and gets this controller as its delegate; touch and pause/resume calls go straight to it,
 * and a surface change drops all textures and shader programs before the scenegraph rebuilds its
 * assets.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static com.velteno.liboffers.OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;

public class OpenGLViewController extends FrameLayout implements ViewController, UpdateProxyDelegate, OpenGLViewDelegate {
    private static final String LOG_TAG = "OffersOpenGLViewController";
    private static final boolean LOG_RENDER_PHASE = false;
    private static final boolean LOG_UPDATE_PHASE = false;

    /**
     * Held weakly, so getOpenGLView returns null before a view is set or once nothing else holds
     * it; a view added through addOpenGLViewFromClass is also held by this layout as a child.
     */
    private WeakReference<OpenGLView> oglView = new WeakReference<OpenGLView>(null);
    private OffersUpdateMethod offersUpdateMethod;
    private OffersFrameInterval frameInterval;
    private boolean pause;
    /**
     * Seconds per frame derived from frameInterval in setFrameInterval, not a measured duration;
     * timeSinceLastUpdate returns this fixed value.
     */
    private double timeStep;

    /**
     * These two timestamps are shifted by updateTimestamps: each call moves the current start into
     * the last slot before taking a new time.
     */
    private Date currentUpdateStartTimestamp;
    private Date lastUpdateEndTimestamp;
    private UpdateProxy proxy;

    public OpenGLViewController(Context context, AttributeSet attrs){
        super(context, attrs);
        this.initialise();
    }

    public OpenGLViewController(Context context) {
        super(context);
        this.initialise();
    }

    protected void initialise() {
        OffersLog.d(LOG_TAG, "initialise");
        // Order matters: the interval is set while offersUpdateMethod is still null, so the
        // LINKED_TO_DRAW clamp cannot apply here, and both setters run while proxy is still null,
        // so their stop/start calls only refresh the timestamps.
        this.setFrameInterval(OFFERS_FRAME_INTERVAL_LOW);
        this.setUpdateMethod(OffersUpdateMethod.TIMER);

        this.pause = false;
        // The proxy is built from the values just set; later setter calls reach it through
        // stopUpdateAndRender, startUpdateAndRender and setUpdateMethod.
        this.proxy = new UpdateProxy(this, this.offersUpdateMethod, this.frameInterval);

        this.setClickable(true);
        // updateTimestamps has now run three times (once in each setter's startUpdateAndRender and
        // here), so both timestamps are non-null before the first doUIUpdate compares them.
        this.updateTimestamps();
    }

    public void addOpenGLViewFromClass(Class<?> viewClass) {
        OffersLog.d(LOG_TAG, "addOpenGLViewFromClass: " + viewClass);
        if (viewClass == null) {
            throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
        }
        
        try {
            // The class needs a public constructor taking a Context and must produce an
            // OpenGLView; a missing constructor, a throwing constructor or a failed cast all end
            // in the IllegalStateException below.
            Constructor<?> ctor = viewClass.getConstructor(Context.class);
            OpenGLView view = (OpenGLView)ctor.newInstance(getContext());
            // The view becomes a child before it is wired up as delegate and given its render
            // mode.
            this.addView(view);
            this.onOpenGLViewAdded(view);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to create OpenGL view");
        }
    }
    
    public void onOpenGLViewAdded(OpenGLView view) {
        OffersLog.d(LOG_TAG, "onOpenGLViewAdded: " + view);
        // The render mode is applied here as well because setUpdateMethod could not reach a view
        // that did not exist yet.
        view.setDelegate(this);
        this.setOpenGLView(view);
        this.updateRenderMode();
    }

    protected void doCleanup() {
        this.shutdown();
    }

    public void shutdown() {
        OpenGLView view = this.oglView.get();
        if (view != null) {
            view.setDelegate(null);
        }

        // Once proxy is null, the null checks in startUpdateAndRender, stopUpdateAndRender and
        // setUpdateMethod turn later timing changes into no-ops for the proxy.
        this.proxy.shutdown();
        this.proxy = null;
    }

    public OpenGLView getOpenGLView() {
        return oglView.get();
    }
    
    public void setOpenGLView(OpenGLView view) {
        this.oglView = new WeakReference<OpenGLView>(view);
    }

    public void setPaused(boolean pauseState) {
        pause = pauseState;
    }

    public boolean isPaused() {
        return pause;
    }

    public void doUpdate() {
        OpenGLView view = this.oglView.get();
        if (view != null) {
            // The TIMER update method puts the view in RENDERMODE_WHEN_DIRTY, where a frame is
            // drawn only on request; this is that request.
            view.requestRender();
        }
    }

    public void doUIUpdate() {
        // Timestamps are shifted and checked even while paused; only the update() call is skipped.
        updateTimestamps();
        checkTimeSinceLastUpdateIsWithinTolerance();
        if (pause == false) {
            OffersLog.d(LOG_TAG, "Update start", LOG_UPDATE_PHASE);
            update();
            OffersLog.d(LOG_TAG, "Update end", LOG_UPDATE_PHASE);
        }
    }

    public void doUIDraw() {
        OffersLog.d(LOG_TAG, "Render start", LOG_RENDER_PHASE);
        render();
        OffersLog.d(LOG_TAG, "Render end", LOG_RENDER_PHASE);
    }

    /**
     * Empty hook; an override supplies per-frame logic that doUIUpdate runs while not paused.
     */
    public void update() {
    }

    public void render() {
        OpenGLView view = this.oglView.get();
        if (view != null) {
            view.display();
        }
    }

    public void openGLViewDrawInRect(OpenGLView view, Rect rect) {
        //Do nothing
    }
    
    public OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(OffersFrameInterval interval) {
        // Limit frame interval if the update method is linked to the draw phase
        if (offersUpdateMethod == OffersUpdateMethod.LINKED_TO_DRAW){
            interval = OFFERS_FRAME_INTERVAL_LOW;
            OffersLog.d(LOG_TAG, "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
        }
    
        // Is it different to the existing interval?
        if(interval != this.frameInterval) {
            // Reached only when the interval changes, so passing the current value again neither
            // restarts the proxy nor recomputes timeStep.
            this.frameInterval = interval;
            // Seconds per frame as 1 / (60 / value): a getValue() of 2 gives 1 / 30, about 0.033
            // s.
            this.timeStep = 1.0 / (60.0 / this.frameInterval.getValue());
            
            // Reset timer with new interval
            this.stopUpdateAndRender();
            this.startUpdateAndRender();
        }
    }

    public OffersUpdateMethod updateMethod() {
        return offersUpdateMethod;    
    }

    public void setUpdateMethod(OffersUpdateMethod method) {
        // Is it different to the existing method?
        if(offersUpdateMethod != method) {
            // The proxy is stopped before its method is switched, then restarted with the current
            // frameInterval.
            this.stopUpdateAndRender();
            
            if (proxy != null) {
                this.proxy.setUpdateMethod(method);
            }
            
            this.startUpdateAndRender();
            this.offersUpdateMethod = method;
        }
        
        // Runs even when the method is unchanged, so a repeat call still applies the render mode
        // to a view set since the last one.
        updateRenderMode();
    }
    
    void updateRenderMode() {
        // Set the GL rendering mode from the update method
        if(offersUpdateMethod == OffersUpdateMethod.TIMER ) {
            OpenGLView view = this.oglView.get();
            if (view != null) {
                // TIMER produces frames through doUpdate's requestRender, so the view draws only
                // when asked; every other method lets the view draw continuously.
                view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        } else {
            OpenGLView view = this.oglView.get();
            if (view != null) {
                view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }
    }
    
    void startUpdateAndRender() {
        // Update timestamps ready for the start of the update/render phase
        this.updateTimestamps();
        
        if (proxy != null) {
            // The interval is passed explicitly, so a restart from setFrameInterval uses the new
            // value.
            proxy.startUpdating(frameInterval);
        }
    }
    
    void stopUpdateAndRender() {
        if (proxy != null) {
            proxy.stopUpdating();
        }
    }
    
    /* Update/Render Utilities */
    void updateTimestamps() {
        lastUpdateEndTimestamp = currentUpdateStartTimestamp;
        currentUpdateStartTimestamp = new Date();
    }
    
    void checkTimeSinceLastUpdateIsWithinTolerance() {
        // Date.getTime gives milliseconds, so dividing by 1000.0 yields seconds.
        double timeDifference = (currentUpdateStartTimestamp.getTime() - lastUpdateEndTimestamp.getTime()) / 1000.0;
        double expectedTimeDifference = 1.0 / (60.0 / this.frameInterval.getValue());
        // With a getValue() of 2 the expected gap is 1/30, about 0.033 s, and the threshold 0.33
        // s; a 0.5 s gap would be reported.
        double expectedTimeDifferenceTolerance = expectedTimeDifference * 10.0;

        // Check if this difference is at least 10x the expected difference
        if(timeDifference >= expectedTimeDifferenceTolerance) {
            // Only a warning is logged; the update still runs afterwards.
            OffersLog.publicAPI("Offers", "WARNING: Update longer than expected. [Timestep = " + timeDifference + ", Expected = " + expectedTimeDifference + ", Threshold = " + expectedTimeDifferenceTolerance + ", FrameInterval = " + this.frameInterval + "]");
        }
    }
    
    public double timeSinceLastUpdate() { 
        return timeStep;
    }

    /* Touch Events */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Assumes a view is held; the view decides the result, and this layout returns it
        // unchanged.
        boolean result = this.getOpenGLView().onInterceptTouchEvent(event);
        OffersLog.d(LOG_TAG, "onInterceptTouchEvent returning " + result, LOG_RENDER_PHASE);
        return result;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches on this layout are handled by the view alone, and its result decides whether the
        // event counts as consumed.
        boolean result = this.getOpenGLView().onTouchEvent(event);
        OffersLog.d(LOG_TAG, "onTouchEvent returning " + result, LOG_RENDER_PHASE);
        return result;
    }
    
    /* Render Lifecycle Callbacks */
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);

        // Textures and shader programs are removed before the scenegraph recreates its assets, so
        // the rebuilt ones are not swept away with the old ones.
        TextureManager.getInstance().removeAllTextures();
        ShaderProgramManager.getInstance().removeAllPrograms();

        Scenegraph.getInstance().recreateAssetsForAllNodes();
    }

    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        OffersLog.d(LOG_TAG, "onSurfaceCreated");
    }

    /* Activity Lifecycle Callbacks */
    public void onPause()
    {
        OffersLog.d(LOG_TAG, "onPause");
        // Passes the host's pause on to the view; like onResume, it needs a view to be held.
        this.getOpenGLView().onPause();
    }

    public void onResume()
    {
        OffersLog.d(LOG_TAG, "onResume");
        this.getOpenGLView().onResume();
    }
}
