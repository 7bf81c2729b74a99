/*
 * Callback through which a gesture recognizer object is handed to a listener.
 */
package com.velteno.liboffers.gui.interaction.gestures;

public interface GestureEvents {

	public void gestureRecognized(GestureRecognizer gesture);
}
