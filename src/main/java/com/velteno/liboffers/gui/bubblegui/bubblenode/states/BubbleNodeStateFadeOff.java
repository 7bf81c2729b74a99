package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Implements the fade off state of a bubble node: a dismissed bubble drifts on while it fades
 * away, then closes.
 */
public class BubbleNodeStateFadeOff extends BubbleNodeStateImpl {

    /** Time the fade takes, in seconds. */
    private static final float FADE_OFF_DURATION = 0.5f;

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStateFadeOff(SceneNode owner) {
        super(owner);
    }

    /**
     * Invoked by the state manager once the fade off state becomes active.
     */
    @Override
    public void enter() {
        this.owner().setCollisionEnabled(false);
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
        PointF currentPos = this.owner().position();
        PointF currentVelocity = this.owner().velocity();
        this.owner().setPosition(new PointF(currentPos.x + (currentVelocity.x * (float) timestep),
                currentPos.y + (currentVelocity.y * (float) timestep)));

        float alpha = this.owner().alphaMultiplier() - (float) timestep / FADE_OFF_DURATION;
        if (alpha <= 0.0f) {
            this.owner().setAlphaMultiplier(0.0f);
            return "close";
        }
        this.owner().setAlphaMultiplier(alpha);
        return null;
    }
}
