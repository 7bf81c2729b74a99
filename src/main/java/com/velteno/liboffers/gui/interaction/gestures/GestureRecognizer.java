/*
 * Base for gesture types; each subclass constructor fills the shared events list.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class GestureRecognizer {

	protected ArrayList<MotionEvent> events;

	protected ArrayList<MotionEvent> getEvents() {
		return events;
	}
}
