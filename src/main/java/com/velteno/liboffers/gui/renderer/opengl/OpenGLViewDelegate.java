/*
 * Declares callbacks for GL surface creation and resizing, drawing an OpenGLView into a rectangle,
 * and separate UI update and draw hooks.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface OpenGLViewDelegate {
    public void openGLViewDrawInRect(OpenGLView view, Rect rect);
    /**
     * Signature matches GLSurfaceView.Renderer's surface callbacks.
     */
    public void onSurfaceChanged(GL10 glUnused, int width, int height);
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config);
    public void doUIUpdate();
    public void doUIDraw();
}
