package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Implements the corner state of a bubble node: the bubble has reached its corner and rests there
 * until it is tapped (released with velocity) or dragged away (released), as in the transition to it.
 */
public class BubbleNodeStateCorner extends BubbleNodeStateTransitionToCorner {

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStateCorner(SceneNode owner) {
        super(owner);
    }

    /**
     * Invoked by the state manager once the corner state is active: the bubble stays where it is.
     */
    @Override
    public void enter() {
        setTargetPos(this.owner().position());
    }

    /**
     * Updates the state.
     *
     * @param timestep Time step since previous update call
     * @param nominalTimestepFactor Time step relative to the nomimal refreshrate.
     * @return Returns the next state, or null while the bubble rests in the corner
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        String nextState = super.update(timestep, nominalTimestepFactor);
        return "corner".equals(nextState) ? null : nextState;
    }
}
