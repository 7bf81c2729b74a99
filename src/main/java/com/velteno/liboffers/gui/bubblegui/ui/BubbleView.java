package com.velteno.liboffers.gui.bubblegui.ui;

/** Marker interface for bubble view widgets.

@hide
*/

public interface BubbleView {

}
