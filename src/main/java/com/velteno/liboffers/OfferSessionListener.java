package com.velteno.liboffers;

public interface OfferSessionListener {

    /**
     * Called by UI when it closes
     */
    void offersClosed();


    /**
     * Called by offers to tell us we can draw again
     */
    void restartDrawing();

    /**
     * Called by offers to tell us we should stop drawing
     */
    void pauseDrawing();

    /**
     * Called when offers library is released. Use this to nullify listener.
     */
    void offersReleased();

}
