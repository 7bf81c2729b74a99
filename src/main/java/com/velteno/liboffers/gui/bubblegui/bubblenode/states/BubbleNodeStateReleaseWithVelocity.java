package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

/**
 * Implements the release with velocity state of a bubble node.
 */
public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {

    private float releaseSpeed;
    private String releaseType;

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     * @param releaseType Type of release
     */
    public BubbleNodeStateReleaseWithVelocity(SceneNode owner, String releaseType) {
        super(owner);

        this.releaseType = releaseType;
    }

    /**
     * Parses and configures parameters of the release state.
     *
     * @param properties Configuration data
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // Get some properties
        if (properties.containsKey("releaseSpeed")) {
            releaseSpeed = (Float) properties.get("releaseSpeed");
        }
    }

    /**
     * Invoked once release state becomes active.
     */
    @Override
    public void enter() {
        this.owner().setSpeed(releaseSpeed);

        Intent intent = new Intent("offerreleased");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        intent.putExtra("releaseType", releaseType);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.owner().getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the state.
     *
     * @param timestep Time step since previous update call
     * @param nominalTimestepFactor Time step relative to the nomimal refreshrate.
     * @return Returns the next state
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        PointF position = this.owner().position();
        PointF velocity = this.owner().velocity();

        float xpos = position.x + (velocity.x * (float) timestep);
        float ypos = position.y + (velocity.y * (float) timestep);

        this.owner().setPosition(new PointF(xpos, ypos));

        Context context = this.owner().getContext();
        RectF screenBounds = DeviceUtils.screenbounds(context);

        String nextState = null;

        if ((xpos > 0 && xpos < screenBounds.width()) && (ypos > 0 && ypos < screenBounds.height())) {
            nextState = "floating";
        }

        return nextState;
    }

}
