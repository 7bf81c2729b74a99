/*
 * Tap gesture that keeps the single motion event passed to its constructor in a one-slot list.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

public class TapGestureRecognizer extends GestureRecognizer {

	public TapGestureRecognizer(final MotionEvent e) {
		events = new ArrayList<MotionEvent>(1);
		events.add(e);
	}
}
