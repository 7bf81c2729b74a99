/*
 * Receives what OpenGLRenderer forwards on the GL thread: surface creation, resize, and doUIUpdate
 * then doUIDraw each frame; openGLViewDrawInRect is a separate draw hook.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface OpenGLRendererDelegate {

    public void openGLViewDrawInRect (OpenGLView view, Rect rect);

    public void doUIUpdate();

    public void doUIDraw();

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceCreated(GL10 gl, EGLConfig config);

}
