/*
 * Swipe gesture that keeps the single motion event passed to its constructor in its events list.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

public class SwipeGestureRecognizer extends GestureRecognizer {

	public SwipeGestureRecognizer(final MotionEvent e) {
		events = new ArrayList<MotionEvent>(2);
		events.add(e);
	}
}
