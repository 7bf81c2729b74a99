package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

/**
 * Implements the pop state of a bubble node.
 */
public class BubbleNodeStatePop extends BubbleNodeStateImpl {

    private String emitterClassName;
    private HashMap<String, Object> emitterData;
    private Offer offer;

    /**
     * Construtor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStatePop(SceneNode owner) {
        super(owner);
    }

    /**
     * Parses and configurates the pop state.
     *
     * @param properties Configuration parameters
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // Fresh maps on every parse, so parsing again replaces the previous configuration
        // entirely.
        emitterData = new HashMap<String, Object>(2);
        HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);

        // Obtain class name of the emitter node to create
        emitterClassName = (String) properties.get("emitterClassName");
        // The emitter class name is mandatory because createEmitterNode passes it to the
        // scenegraph; a missing or empty name aborts configuration here instead of failing later
        // on enter.
        if ((emitterClassName == null) || (emitterClassName.length() == 0)) {
            throw new IllegalStateException("Unable to obtain emitter class");
        }

        // Configure popping splash
        Object imageName = properties.get("popSplashImage");
        // A non-string value is ignored and the splash then carries no image key.
        if ((imageName != null) && imageName instanceof String) {
            objectProperties.put("image", imageName);
        }

        objectProperties.put("identifier", "POP");
        objectProperties.put("duration", 0.35f);
        objectProperties.put("speed", 0.0f);
        float density = DeviceUtils.contentScaleFactor(this.owner().getContext());
        // The splash size follows screen density; for example, a factor of 2 gives 200 on each
        // axis.
        objectProperties.put("scaleX", 100.0f * density);
        objectProperties.put("scaleY", 100.0f * density);
        objectProperties.put("targetAlphaMult", 0.0f);
        objectProperties.put("scaleFactor", 1.03f);
        if (properties.containsKey("parentview")) {
            objectProperties.put("parentview", properties.get("parentview"));
        }

        // Setup emitter data
        this.emitterData.put("objectProperties", objectProperties);

        this.emitterData.put("duration", 2.0f);
        this.emitterData.put("numberOfObjectsToEmitPerSecond", 1000.0f);
        // Both caps are 1, so this emitter produces a single splash object.
        this.emitterData.put("maximumNumberOfObjectsActive", Integer.valueOf(1));
        this.emitterData.put("maximumNumberOfObjectsToEmit", Integer.valueOf(1));

        // The diameter is read from the owner's radius at parse time and is not refreshed on
        // enter; for example, radius 20 gives diameter 40.
        this.emitterData.put("diameter", this.owner().radius() * 2.0f);
        this.emitterData.put("type", EmitterNode.EmitterType.ET_POINT);
    }

    /**
     * Invoked by the state manager once state becomes active.
     */
    @Override
    public void enter() {
        // The activateoffer broadcast is sent only after the splash node exists.
        createPopAudioEffect();
        createEmitterNode();
        postActivateOfferNotification();
    }

    /**
     * Creates a popping sound effect.
     */
    private void createPopAudioEffect() {
        // TODO: Sound FX
    }

    /**
     * Creates a particle emitter node that configures and draw the popping splash.
     */
    private void createEmitterNode() {
        // Position, rotation and scale are taken on every enter, so the splash appears where the
        // bubble is at the moment of the pop. These keys overwrite any values left in the reused
        // map.
        this.emitterData.put("position", this.owner().position());
        this.emitterData.put("rotation", this.owner().rotation());
        this.emitterData.put("scale", this.owner().scale());

        Scenegraph.getInstance().createNode(this.emitterClassName, Boolean.valueOf(true), this.emitterData, this.owner().getContext());
    }

    /**
     * Posts a broadcast notification that offer has been activated.
     */
    private void postActivateOfferNotification() {
        Intent intent = new Intent("activateoffer");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(owner().getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts a broadcast notification about end of popping transaction.
     */
    private void postPopTransactionEndNotification() {
        Intent intent = new Intent("offerActivationTransactionEnd");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.owner().getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the state.
     *
     * @param timestep Time step since previous update call
     * @param nominalTimestepFactor Time step relative to the nomimal refreshrate.
     * @return Returns next state
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        return null;
    }

    /**
     * Invoked by the state manager once state becomes inactive.
     */
    @Override
    public void exit() {
        // This pairs with the activateoffer broadcast from enter; both carry the owner's hash code
        // so receivers can match them.
        postPopTransactionEndNotification();
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }
}
