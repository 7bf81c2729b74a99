/*
 * Holds a compile-time input logging switch, set off; its private constructor blocks
 * instantiation.
 */
package com.velteno.liboffers.gui.interaction;

public class InputDebug {

	public static final boolean ENABLE_INPUT_LOGGING = false;

	private InputDebug() {
	}

}
