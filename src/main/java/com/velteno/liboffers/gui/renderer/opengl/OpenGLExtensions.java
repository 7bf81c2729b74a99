/*
 * Reads the current GL context's extension string once, logs each extension and records whether
 * GL_EXT_debug_marker is listed. The group marker push and pop methods have empty bodies.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

public class OpenGLExtensions {

	private static boolean _glExtDebugMarkerAvailable = false;

	private static boolean _extensionsCached = false;

	public static void cacheOpenGLESExtensions() {

		if (!_extensionsCached) {
			// Needs a current GL context; a null result leaves _extensionsCached false, so the
			// next call tries again.
			String extensionsString = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			if (extensionsString != null) {
				// Extensions are space-separated, so each array element is one extension name.
				String[] extensions = extensionsString.split(" ");

				OffersLog.d("Offers", "Caching OpenGL extensions", false);

				for (String extension : extensions) {
					OffersLog.d("Offers", "OpenGL extension: " + extension, false);

					if ("GL_EXT_debug_marker".equals(extension))
						_glExtDebugMarkerAvailable = true;
				}
				_extensionsCached = true;
			}
		}
	}

	public static void pushGroupMarker(String name) {
	}

	public static void popGroupMarker() {
	}
}
