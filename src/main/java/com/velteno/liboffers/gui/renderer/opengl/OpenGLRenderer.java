/*
 * Adapts GLSurfaceView render callbacks to an OpenGLRendererDelegate held only through a weak
 * reference, so the renderer does not keep the delegate alive. Each frame calls doUIUpdate before
 * doUIDraw, and surface creation and size changes are forwarded unchanged. If the delegate has
 * been collected or was never given, each callback only logs. A size change also clears
 * DeviceUtils cached data whether or not a delegate exists.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class OpenGLRenderer implements GLSurfaceView.Renderer{

    private static final String LOG_TAG = "OffersOpenGLRenderer";

    /**
     * The reference object itself is never null; an empty reference stands for no delegate, as
     * when null is passed in.
     */
    private WeakReference<OpenGLRendererDelegate> delegate = new WeakReference<OpenGLRendererDelegate>(null);

    public OpenGLRenderer(OpenGLRendererDelegate delegate){
        this.delegate = new WeakReference<OpenGLRendererDelegate>(delegate);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Held in a local so the delegate cannot be collected between the null check and the
        // calls.
        OpenGLRendererDelegate delegate = this.delegate.get();
        if(delegate != null){
            // Order each frame: state update first, then drawing.
            delegate.doUIUpdate();
            delegate.doUIDraw();
        } else {
            OffersLog.d(LOG_TAG, "No delegate for onDrawFrame");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        OpenGLRendererDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.onSurfaceChanged(gl, width, height);
        } else {
            OffersLog.d(LOG_TAG, "No delegate for onSurfaceChanged");
        }
        // Cached device data is cleared whenever the surface size changes
        DeviceUtils.clearCacheData();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        OpenGLRendererDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.onSurfaceCreated(gl, config);
        } else {
            OffersLog.d(LOG_TAG, "No delegate for onSurfaceCreated");
        }
    }

    /**
     * Replaces the weak reference, so the caller must keep the new delegate strongly reachable or
     * callbacks will stop reaching it.
     */
    public void setDelegate(OpenGLRendererDelegate delegate){
        OffersLog.d(LOG_TAG, "Updating delegate");
        this.delegate = new WeakReference<OpenGLRendererDelegate>(delegate);
    }

}
