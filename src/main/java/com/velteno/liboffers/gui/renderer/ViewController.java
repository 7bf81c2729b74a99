/*
 * Declares controls for a rendering view: read and set its frame interval and update method, query
 * or set its paused state, and receive lifecycle pause and resume calls.
 */
package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession;

public interface ViewController {

    OfferSession.OffersFrameInterval frameInterval();

    OfferSession.OffersUpdateMethod updateMethod();

    void setUpdateMethod(OfferSession.OffersUpdateMethod method);

    void setFrameInterval(OfferSession.OffersFrameInterval interval);

    public boolean isPaused();

    public void setPaused(boolean paused);

    public void onPause();

    public void onResume();

}
