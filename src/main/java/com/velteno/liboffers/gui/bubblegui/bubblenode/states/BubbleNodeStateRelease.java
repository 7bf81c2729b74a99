package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Implements the release state of a bubble node.
 */
public class BubbleNodeStateRelease extends BubbleNodeStateImpl {

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStateRelease(SceneNode owner) {
        super(owner);
    }

    /**
     * Posts a broadcast notification about the release of the bubble node.
     *
     * Invoked by the state manager when state becomes active.
     */
    @Override
    public void enter() {
        Intent intent = new Intent("offerreleased");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        intent.putExtra("releaseType", "cornerTap");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.owner().getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the bubble node if it is floating freely.
     *
     * @param timestep Time step since previous update call
     * @param nominalTimestepFactor Time step relative to the nomimal refreshrate.
     * @return Returns next state
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        PointF position = this.owner().position();
        PointF velocity = this.owner().velocity();

        float xpos = position.x + (velocity.x * (float) timestep);
        float ypos = position.y + (velocity.y * (float) timestep);

        this.owner().setPosition(new PointF(xpos, ypos));

        return "floating";
    }
}
