/*
 * Wraps a GLSurfaceView set up for translucent OpenGL ES 2 drawing on top of the window, and acts
 * as the renderer's delegate, passing draw, update and surface callbacks on to a weakly held view
 * delegate. When the surface size changes, the view rebuilds its bounds, sets the viewport,
 * enables blending, applies the current background colour as the clear colour and caches
 * extensions. While the background layer is enabled, each updateWithTimestep call moves the
 * current colour part of the way toward a target. display then re-applies the clear colour if it
 * changed and asks the delegate to draw.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("unused")
public class OpenGLView extends GLSurfaceView implements OpenGLRendererDelegate {

    private static final String LOG_TAG = "OffersOpenGLView";

    private static final int OPENGL_VERSION = 2;
    private static final boolean ENABLE_CONTEXT_BINDING = false;
    private static final boolean ENABLE_TEST_BACKGROUND_COLOUR = false;
    /**
     * Fraction of the remaining colour distance covered by each update when the nominal timestep
     * factor is 1.
     */
    private static final float BACKGROUND_COLOUR_INTERP_RATE = 0.2f;

    private static final int kEAGLRenderingAPIOpenGLES1 = 1;
    private static final int kEAGLRenderingAPIOpenGLES2 = 2;

    /// Background colour management
    private int targetBackgroundColour;
    /**
     * The colour actually applied with glClearColor; it only moves toward targetBackgroundColour
     * through updateBackgroundColourWithTimestep.
     */
    private int currentBackgroundColour;
    /**
     * Tells display whether the clear colour must be re-applied. Set by setTargetBackgroundColour
     * and by each update step, and cleared by the first update that finds the colours equal.
     */
    private boolean backgroundColourChanged;
    protected boolean backgroundLayerActive;
    protected boolean backgroundLayerEnabled;

    IntBuffer viewRenderbuffer;
    IntBuffer viewFramebuffer;
    IntBuffer backingWidth;
    IntBuffer backingHeight;

    private OpenGLContextFactory glFactory;
    private OpenGLRenderer glRenderer;

    private boolean recreateBuffers;

    private EGLContext renderThreadContext;
    private EGLContext previousContext;
    private EGLContext currentContext;

    /**
     * Starts as a reference to null, so get() returns null rather than the field itself being
     * null. The view never keeps its delegate alive, and every forwarding call checks for null.
     */
    private WeakReference<OpenGLViewDelegate> delegate = new WeakReference<OpenGLViewDelegate>(null);

    private Rect bounds;
    private PointF center;

    public OpenGLView(Context context) {
        super(context);
        initialise();
    }

    public OpenGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    protected void initialise(){
        OffersLog.d(LOG_TAG, "initialise");

        // In the layout editor no EGL setup is done, so the fields stay null.
        if(this.isInEditMode()) return;

        targetBackgroundColour = Color.TRANSPARENT;
        currentBackgroundColour = Color.TRANSPARENT;
        backgroundColourChanged = false;
        backgroundLayerEnabled = false;

        viewRenderbuffer = IntBuffer.allocate(1);
        viewFramebuffer = IntBuffer.allocate(1);
        backingWidth = IntBuffer.allocate(1);
        backingHeight = IntBuffer.allocate(1);

        glFactory = new OpenGLContextFactory();
        // GLSurfaceView rejects these configuration calls once setRenderer has run, so the
        // factory, client version and config chooser must all be set first.
        setEGLContextFactory(glFactory);
        setEGLContextClientVersion(OPENGL_VERSION);
        // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // The alpha channel together with a translucent surface and top z-order lets a transparent
        // clear colour show the window beneath.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        glRenderer = new OpenGLRenderer(this);
        setRenderer(glRenderer);
        // Frames are drawn only when a render is requested or the surface changes, not
        // continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void cleanup(){
        OffersLog.d(LOG_TAG, "cleanup");
        currentContext = null;
        previousContext = null;
        // Detaches the renderer from this view before dropping the references; glRenderer is null
        // afterwards.
        glRenderer.setDelegate(null);
        glRenderer = null;
        glFactory = null;
    }

    private boolean recreateFrameBuffer(){
        return false;
    }

    private boolean createFramebuffer(){
        return true;
    }

    private boolean checkFrameBufferCreated(){
        // Checks whichever framebuffer is currently bound, so this must run on the thread that
        // holds the GL context.
        int frameBufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        return frameBufferStatus == GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    private boolean destroyFramebuffer(){
        return false;
    }

    public void setTargetBackgroundColour(int targetBackgroundColour){
        this.targetBackgroundColour = targetBackgroundColour;
        // With the layer disabled, the new target is stored but no redraw of the clear colour is
        // flagged.
        if(backgroundLayerEnabled){
            backgroundColourChanged = true;
        }
    }

    public int targetBackgroundColour(){
        return targetBackgroundColour;
    }

    public void setBackgroundLayerEnabled(boolean enabled){
        backgroundLayerEnabled = enabled;
    }

    public boolean isBackgroundLayerEnabled(){
        return backgroundLayerEnabled;
    }

    public boolean isBackgroundLayerActive(){
        return backgroundLayerActive;
    }

    public void setBackgroundLayerActive(boolean active){
        backgroundLayerActive = active;
    }

    public boolean hasBackgroundColourChanged(){
        return backgroundColourChanged;
    }

    public void setBackgroundColourChanged(boolean changed){
        backgroundColourChanged = changed;
    }

    public void setDelegate(OpenGLViewDelegate delegate){
        OffersLog.d(LOG_TAG, "setting OpenGLView delegate: " + delegate);
        this.delegate = new WeakReference<OpenGLViewDelegate>(delegate);
    }

    public Rect getBounds(){
        return bounds;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    public void setupView(Rect bounds){
        OffersLog.d(LOG_TAG, "setupView");

        // eglGetCurrentContext returns EGL_NO_CONTEXT on a thread with no current context, so this
        // fails unless it is called on the render thread, as onSurfaceChanged does.
        renderThreadContext = currentEGLContext();
        if(renderThreadContext.equals(EGL10.EGL_NO_CONTEXT)){
            throw new IllegalStateException("Render thread OpenGL context is invalid");
        }

        this.bounds = bounds;

        int width = this.bounds.width();
        int height = this.bounds.height();

        // For example, a 1080x1920 surface gives a center of (540, 960).
        center = new PointF(0.5f * width, 0.5f * height);

        // Setup the window
        OffersLog.d(LOG_TAG, "Setting viewport size (0,0," + width + "," + height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_BLEND);

        // The clear colour is applied here, so a surface that is recreated keeps the current
        // background colour.
        setClearColour();

        OpenGLExtensions.cacheOpenGLESExtensions();
    }

    private void setupContextForMainThread(){
    }

    public void updateWithTimestep(double timestep, double nominalTimestepFactor){
        // The return value replaces the flag, so once the colours meet, display stops re-applying
        // the clear colour.
        if(backgroundLayerEnabled){
            backgroundColourChanged = updateBackgroundColourWithTimestep(timestep, nominalTimestepFactor);
        }
    }

    private boolean updateBackgroundColourWithTimestep(double timestep, double nominalTimestepFactor){
        boolean changedBackgroundColour = false;

        float tRed = Color.red(targetBackgroundColour) / 255.0f;
        float tGreen = Color.green(targetBackgroundColour) / 255.0f;
        float tBlue = Color.blue(targetBackgroundColour) / 255.0f;
        float tAlpha = Color.alpha(targetBackgroundColour) / 255.0f;

        float cRed = Color.red(currentBackgroundColour) / 255.0f;
        float cGreen = Color.green(currentBackgroundColour) / 255.0f;
        float cBlue = Color.blue(currentBackgroundColour) / 255.0f;
        float cAlpha = Color.alpha(currentBackgroundColour) / 255.0f;

        float redDiff = (tRed - cRed);
        float greenDiff = (tGreen - cGreen);
        float blueDiff = (tBlue - cBlue);
        float alphaDiff = (tAlpha - cAlpha);

        // A single colour unit is 1/255, about 0.0039, which is above this threshold. Any
        // difference of at least one unit therefore still counts as a change.
        if( Math.abs(alphaDiff) > 0.001f ||
            Math.abs(redDiff) > 0.001f ||
            Math.abs(greenDiff) > 0.001f ||
            Math.abs(blueDiff) > 0.001f){

            // The factor scales the step per call. With a factor of 1, each call covers 20% of the
            // remaining distance.
            float framerateCompensatedInterpRate = BACKGROUND_COLOUR_INTERP_RATE * (float) nominalTimestepFactor;

            float red = cRed + (redDiff * framerateCompensatedInterpRate);
            float green = cGreen + (greenDiff * framerateCompensatedInterpRate);
            float blue = cBlue + (blueDiff * framerateCompensatedInterpRate);
            float alpha = cAlpha + (alphaDiff * framerateCompensatedInterpRate);

            // The casts truncate. Going from transparent to opaque white at rate 0.2 gives 0.2 *
            // 255 = 51 for each channel. Going from 253 to 255 gives 253.4, which truncates back
            // to 253, so the snap below is needed.
            int backgroundColour = Color.argb((int)(alpha * 255.0f), (int)(red * 255.0f), (int)(green * 255.0f), (int)(blue * 255.0f));
            // a step below one colour unit makes no progress: finish at the target
            currentBackgroundColour = backgroundColour == currentBackgroundColour ? targetBackgroundColour : backgroundColour;

            changedBackgroundColour = true;
        }

        return changedBackgroundColour;
    }

    public void display(){
        // The clear colour is re-applied only when the layer is enabled and a change was flagged.
        // bounds is null until the first onSurfaceChanged.
        if(backgroundLayerEnabled && backgroundColourChanged){
            setClearColour();
        }

        OpenGLViewDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.openGLViewDrawInRect(this, bounds);
        }
    }

    void setClearColour(){
        float cRed = Color.red(currentBackgroundColour) / 255.0f;
        float cGreen = Color.green(currentBackgroundColour) / 255.0f;
        float cBlue = Color.blue(currentBackgroundColour) / 255.0f;
        float cAlpha = Color.alpha(currentBackgroundColour) / 255.0f;

        GLES20.glClearColor(cRed, cGreen, cBlue, cAlpha);
    }

    public boolean bindContext(){
        return true;
    }

    public boolean unbindContext(){
        return true;
    }

    private boolean setCurrentEGLContext(EGLContext newContext){
        // Makes the given context current on the calling thread's existing display and draw and
        // read surfaces. It returns whether eglMakeCurrent succeeded, and throws on a null
        // context.
        if(newContext != null){
            EGL10 currentEgl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = currentEgl.eglGetCurrentDisplay();
            EGLSurface drawSurface = currentEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
            EGLSurface readSurface = currentEgl.eglGetCurrentSurface(EGL10.EGL_READ);

            boolean result = currentEgl.eglMakeCurrent(display, drawSurface, readSurface, newContext);

            return result;
        } else {
            throw new IllegalArgumentException("Invalid OpenGL context specified");
        }
    }

    private EGLContext currentEGLContext(){
        EGL10 egl = (EGL10) EGLContext.getEGL();
        return egl.eglGetCurrentContext();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        OffersLog.d(LOG_TAG, "onAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        OffersLog.d(LOG_TAG, "onDetachedFromWindow");
    }

    /**
     * This and the next two callbacks come from the renderer and are passed straight on. They do
     * nothing when the delegate has been collected or was never set.
     */
    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect rect) {
        OpenGLViewDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.openGLViewDrawInRect(view, rect);
        }
    }

    @Override
    public void doUIUpdate() {
        OpenGLViewDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.doUIUpdate();
        }
    }

    @Override
    public void doUIDraw() {
        OpenGLViewDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.doUIDraw();
        }
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);
        // Bounds are rebuilt from the new size on every change, so the viewport and center follow
        // resizes. setupView runs before the delegate is told, so the delegate sees the new
        // viewport and clear colour already applied.
        Rect bounds = new Rect(0, 0, width, height);
        setupView(bounds);

        OpenGLViewDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        OffersLog.d(LOG_TAG, "onSurfaceCreated");

        // No GL state is set up here. The view's own setup waits for onSurfaceChanged, when the
        // size is known.
        OpenGLViewDelegate delegate = this.delegate.get();
        if(delegate != null){
            delegate.onSurfaceCreated(gl, config);
        }
    }
}
