package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Implements the close state of a bubble node: the bubble has left the screen (or faded away),
 * so its offer is closed and the node removed from the scene.
 */
public class BubbleNodeStateClose extends BubbleNodeStateImpl {

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStateClose(SceneNode owner) {
        super(owner);
    }

    /**
     * Invoked by the state manager once the close state becomes active.
     */
    @Override
    public void enter() {
        postCloseOfferNotification();
    }

    /**
     * Posts a broadcast notification that the offer of the owning node has been closed.
     */
    private void postCloseOfferNotification() {
        Intent intent = new Intent("closeoffer");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.owner().getContext());
        localBroadcastManager.sendBroadcast(intent);
    }
}
