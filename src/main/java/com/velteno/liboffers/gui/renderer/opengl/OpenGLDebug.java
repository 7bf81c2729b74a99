/*
 * Compile-time switches for OpenGL flushing and error checking, both off.
 */
package com.velteno.liboffers.gui.renderer.opengl;

public class OpenGLDebug {

	public static final boolean ENABLE_GLFLUSH = false;
	public static final boolean CHECK_OPENGL_ERRORS = false;

	private OpenGLDebug(){}
}
