package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Base bubble node state. All other states should derive from this base state class.
 */
public class BubbleNodeStateImpl implements State {

    private WeakReference<SceneNode> owner = new WeakReference<SceneNode>(null);

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    protected BubbleNodeStateImpl(SceneNode owner) {
        this.owner = new WeakReference<SceneNode>(owner);
    }

    /**
     * Returns reference to the owning scene node.
     *
     * @return Reference to the owning scene node
     */
    protected SceneNode owner() {
        return this.owner.get();
    }

    /**
     * Parses configuration data of the state.
     *
     * @param properties Configuration data
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {

    }

    /**
     * Invoked by the state manager when state becomes active.
     */
    @Override
    public void enter() {

    }

    /**
     * Invoked by the state manager once state becomes inactive.
     */
    @Override
    public void exit() {

    }

    /**
     * Updates state.
     *
     * @param timestep Time step since previous update call
     * @param nominalTimestepFactor Time step relative to the nomimal refreshrate.
     * @return Returns the next state
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        return null;
    }
}
