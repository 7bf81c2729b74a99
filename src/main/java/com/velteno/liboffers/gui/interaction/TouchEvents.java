/*
 * Callback contract for touch phases (began, moved, cancelled, ended), each receiving the
 * MotionEvent and a View.
 */
package com.velteno.liboffers.gui.interaction;

import android.view.MotionEvent;
import android.view.View;

public interface TouchEvents {

	void touchesBegan(MotionEvent event, View view);

	void touchesMoved(MotionEvent event, View view);

	void touchesCancelled(MotionEvent event, View view);

	void touchesEnded(MotionEvent event, View view);
}
