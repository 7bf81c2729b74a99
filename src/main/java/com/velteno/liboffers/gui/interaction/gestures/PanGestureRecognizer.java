/*
 * Pan gesture built from two motion events plus an x/y delta, which is stored as a PointF.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class PanGestureRecognizer extends GestureRecognizer {

	private PointF delta;

	public PanGestureRecognizer(final MotionEvent e1, final MotionEvent e2, final float x, final float y) {
		events = new ArrayList<MotionEvent>(2);
		events.add(e1);
		events.add(e2);

		delta = new PointF(x, y);
	}

	/**
	 * Returns the stored PointF itself, so a caller that modifies it changes this gesture's delta.
	 */
	public PointF getDelta() {
		return delta;
	}
}
