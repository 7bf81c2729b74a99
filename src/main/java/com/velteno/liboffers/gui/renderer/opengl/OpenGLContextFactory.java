/*
 * Creates and destroys EGL contexts for a GLSurfaceView, putting the requested client version into
 * the attribute list given to eglCreateContext. The first non-null config seen is remembered so
 * callers can fetch it later through getDefaultConfig.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.OffersLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class OpenGLContextFactory implements GLSurfaceView.EGLContextFactory {

    private EGLConfig defaultConfig;

    /**
     * Attribute key that is paired with the requested client version in the list passed to
     * eglCreateContext.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
         // The interface path always asks for client version 2 with no shared context.
         return createContext(egl, display, eglConfig, 2.0, EGL10.EGL_NO_CONTEXT);
    }

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, double version, EGLContext sharedContext){
        EGLContext result;
        if(eglConfig == null) {
            throw new IllegalStateException("Invalid config specified");
        } else {
            OffersLog.d("Offers", "creating OpenGL ES " + version + " context");
            // Only the first config is kept; later calls with other configs leave defaultConfig
            // unchanged.
            if(defaultConfig == null && eglConfig != null) {
                defaultConfig = eglConfig;
            }

            // The version is truncated to int, so 2.0 becomes 2; EGL requires the list to end with
            // EGL_NONE.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, (int) version, EGL10.EGL_NONE};
            // If creation fails, EGL returns EGL_NO_CONTEXT, which is passed back to the caller as
            // is.
            result = egl.eglCreateContext(display, eglConfig, sharedContext, attrib_list);
        }
        return result;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }

    /**
     * Null until createContext has been called with a non-null config.
     */
    public EGLConfig getDefaultConfig(){
        return defaultConfig;
    }
}
