package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.Intent;

import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import java.util.HashMap;

/** Bubble view controller interface
 *
 *  Methods for managing collections of classes implementing the BubbleView interface
 *
 * @hide
 */

public interface BubbleViewController {

    void setViewControllerDelegate(ViewControllerDelegate vcDelegate);
    void cleanup();
    /** Add a new bubble view from the given class argument.
     *
     * The view can only be added on the UI thread. Once the view has been created it should
     * be added to the view hierarchy of this view controller using the onBubbleViewAdded() method.
     */
    void addBubbleViewFromClass(Class<?> bubbleViewClass);

    /** Called once the bubble view has been created.
     *
     * The new bubble view needs to be added to the view hierarchy of this view controller.
     */
    void onBubbleViewAdded(BubbleView aBubbleView);

    void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData);

    void offerReleased(Intent intent);
    void offerRemoved(Intent intent);
    void removeBadgeNotification();

    void parseProperties(HashMap<String, Object> properties);

    void setVisibility(int visibility);

    int getVisibility();

    void setTelemetryHandler(OfferGuiTelemetryHandler handler);

    boolean backgroundLayerEnabled();
    void setBackgroundLayerEnabled(boolean aBool);
    void updateBadgeNotification(HashMap<String, Object> initialisationData);

    int numberOfBubblesActive();
}
