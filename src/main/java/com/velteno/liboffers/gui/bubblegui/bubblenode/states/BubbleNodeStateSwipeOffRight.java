package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

/**
 * Implements the swipe to the right state of a bubble node.
 */
public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStateSwipeOffRight(SceneNode owner) {
        super(owner);
    }

    /**
     * Invoked by the state manager once swipe off right state becomes active.
     */
    @Override
    public void enter() {
        this.owner().setDirection(new PointF(1.0f, 0.0f));
        this.owner().setSpeed(600.0f);

        createSwipeAudioNode();
    }

    /**
     * Creates a swipe sound fx node.
     */
    private void createSwipeAudioNode() {
        // TODO Create sound node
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
        // Obtain current circa screen bounds
        Context context = this.owner().getContext();
        RectF screenBounds = DeviceUtils.screenbounds(context);

        // Obtain nodes position, velocity and radius
        PointF currentPos = this.owner().position();
        PointF currentVelocity =  this.owner().velocity();
        float xpos = currentPos.x + (currentVelocity.x * (float) timestep);
        float ypos = currentPos.y + (currentVelocity.y * (float) timestep);
        float rad = this.owner().radius();
        float diameter = rad * 2.0f;

        // Check if node has reached off screen right and if so switch to close state
        String nextState = null;

        if (xpos + rad > (screenBounds.right + diameter)) {
            nextState = "close";
        } else {
            this.owner().setPosition(new PointF(xpos, ypos));
        }

        return nextState;
    }
}
