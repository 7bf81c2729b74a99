/*
 * Receives notice when the offer GUI takes over or gives back the screen.
 */
package com.velteno.liboffers.session;

public interface OfferGUIControllerDelegate {
	
	void guiControllerWillTakeOverScreen();
	
	void guiControllerWillResignScreen();
	
}
