package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

/**
 * Implements the intro delay state of a bubble node.
 */
public class BubbleNodeStateIntroDelay extends BubbleNodeStateImpl {

    private double delayTime;
    private String nextState;
    private double currentTime;

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStateIntroDelay(SceneNode owner) {
        super(owner);
    }

    /**
     * Parses configuration parameters of the state.
     *
     * @param properties Configuration parameters
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // Obtain necessary properties from dictionary
        if (properties.containsKey("introDelayTime")) {
            delayTime = (Double) properties.get("introDelayTime");
        } else {
            delayTime = 0.0;
        }
    }

    /**
     * Invoked by the state manager once state becomes active.
     */
    @Override
    public void enter() {
        currentTime = 0.0;
    }

    /**
     * Updates the delay time.
     *
     * @param timestep Time step since previous update call
     * @param nominalTimestepFactor Time step relative to the nomimal refreshrate.
     * @return Returns next state
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        currentTime += timestep;
        return (currentTime >= delayTime) ? nextState : null;
    }

    /**
     * Sets the name of the state to activate once the delay time ends.
     *
     * @param state Name of next state
     */
    public void setNextState(String state) {
        nextState = state;
    }
}
