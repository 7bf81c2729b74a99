package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

/** Protocol which defines all nodes which can be rendered and updated in scene graph */
public interface SceneNode
{

    /** Initialisation */
    void initialise (HashMap<String, Object> parameters);

    /** Update which is called once a frame */
    void update (double dt, double framerateDeltaRatio);

    /** Draw method called once a frame for each node in the graph */
    void draw (float [] projectionMatrix);

    /** Method which allows message passing between nodes */
    void processMessage (HashMap<String, Object> message);

    /** Method for nodes that provide a custom collision test using a point */
    boolean hitTest (PointF point);

    /** Method for nodes that provide a custom collision test using a point and a given radius */
    boolean hitTest (PointF point, float radius);

    /// Retrieves a gets the context for the node
    Context getContext ();

    /// Retrieves a gets the position for the node
    PointF position ();
    /// Sets the position for the node
    void setPosition (PointF position);

    /// Retrieves a gets the radius for the node
    float radius ();

    /// Gets the currently alpha multiplier being used when rendering the node
    float alphaMultiplier ();
    /// Sets the alpha multiplier to be used when rendering the node
    void setAlphaMultiplier (float alphaMultiplier);

    /// Retrieves a gets the rotation for the node
    PointF rotation ();
    /// Sets the rotation for the node
    void setRotation (PointF rotation);

    /// Gets a point representing the scale of the ndoe
    PointF scale ();
    /// Sets the scale for the node
    void setScale (PointF scale);

    /// Retrieves a gets the velocity for the node
    PointF velocity ();

    /// Retrieves a gets the speed for the node
    float speed ();
    /// Sets the speed for the node
    void setSpeed (float speed);

    /// Retrieves a gets the direction for the node
    PointF direction ();
    /// Sets the direction for the node
    void setDirection (PointF dir);

    /// Returns whether collision is enabled for the node
    boolean collisionEnabled ();
    /// Enables or disables collision for the node
    void setCollisionEnabled (boolean enabled);

    /// Returns whether changes to whether collision can be enabled or disabled are allowed
    boolean allowCollisionChanges ();
    /// Set flag which controls whetther changes to the collision enabled state of the node are allowed
    void setAllowCollisionChanges (boolean value);

    /** Recreate assets */
    void recreateAssets ();

    /** Shutdown */
    void shutdown ();
}
