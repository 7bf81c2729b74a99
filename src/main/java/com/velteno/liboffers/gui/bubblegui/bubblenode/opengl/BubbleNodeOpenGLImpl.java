/*
 * Runs one floating offer bubble in an OpenGL scene: it holds the bubble's position, direction,
 * speed, scale and spin, builds model matrices for up to three sprites (offer icon, bubble,
 * optional reflection) and draws them. initialise reads a key/value map to size the bubble, place
 * it one diameter beyond a screen corner, aim it away from that corner and build a named-state
 * machine whose states drive the node through the BubbleNode setters. update, touch and gesture
 * calls are forwarded to that machine, and update then rebuilds the sprite matrices from the
 * current values. The intent callbacks act only when the intent's "ownerhashcode" equals this
 * node's hashCode; sprite teardown and scene removal are pushed onto a concurrent queue that
 * update drains before anything else. initialise must run before update, input, or shutdown,
 * because the state machine only exists after it.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateIntroDelay;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateTransitionToCorner;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serves as a scene-graph node, as the bubble contract the states drive, and as a touch and
 * gesture target whose calls all go straight to the state machine.
 */
public class BubbleNodeOpenGLImpl implements SceneNode, BubbleNode, TouchEvents, GestureEvents
{
    private static final String LOG_TAG = "OffersBubbleNode";
    private static final boolean USE_EVENT_QUEUE = true;

    /**
     * Built in the constructor with this node; shutdown stops it and clears the field.
     */
    private BubbleNodeBroadcastReceiver receiver;

    /**
     * Added to position for the icon only; the bubble and reflection stay centred on position.
     * Zero after initialise until a state sets it.
     */
    private PointF iconOffset;
    /**
     * Bubble centre in a space whose y grows upward from the screen bottom: bottom corners start
     * at negative y, and hitTest(PointF) flips y against the screen height.
     */
    private PointF position;
    /**
     * Only x is used, as the z-axis spin angle passed to rotateM; update resets y to zero every
     * frame.
     */
    private PointF rotation;
    /**
     * Set to (radius, radius) by initialise and applied to the bubble and reflection matrices; the
     * icon uses iconScale instead.
     */
    private PointF scale;
    /**
     * Unit length: initialise sets it from a cosine and sine, and setDirection normalises before
     * storing.
     */
    private PointF direction;
    /**
     * Final bubble size after content scaling, the size factor and the 75 minimum; radius() and
     * the corner offsets derive from it.
     */
    private float diameter;
    private float speed;
    /**
     * Last alpha pushed to the sprites; setAlphaMultiplier forwards it to every sprite still
     * alive.
     */
    private float alphaMultiplier;

    /**
     * Icon matrix scale: radius times iconScaleFactor after initialise, replaceable through
     * setIconScale.
     */
    private float iconScale;
    /**
     * Kept so callers can rebuild the icon scale from the radius; initialise never lets it drop
     * below 0.5.
     */
    private float iconScaleFactor;

    /**
     * Reference speed: the starting value of speed and the divisor that turns speed into a spin
     * scale in update.
     */
    private float targetSpeed;
    /**
     * Spin rate at full target speed, in radians per second, converted from the degrees given
     * under "rotationRateZ".
     */
    private float rotationRateZRadians;

    private boolean collisionEnabled;
    private boolean allowCollisionChanges;

    private Offer offer;
    /**
     * Called without a null check in closeOffer, offerReleased and the deferred activation, so
     * those paths need "telemetryHandler" to have been supplied.
     */
    OfferGuiTelemetryHandler offerGuiTelemetryHandler;
    /**
     * Starts as an empty reference, so get() yields null until "guiSession" is given; every use
     * checks for null before calling into the session.
     */
    WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(null);

    private Sprite bubbleSprite;
    private Sprite bubbleSpriteReflection;
    private Sprite iconSprite;

    private Context context;

    private StateMachine stateMachine;

    /**
     * Position of this offer as passed in "index"; it is sent with every telemetry and session
     * callback.
     */
    private int index;


    // Thread safe event queue; queued events are processed during update.
    Queue eventQueue;

    /**
     * Only allocates vectors, the receiver and the event queue; the node cannot draw, update or
     * take input until initialise has run.
     */
    public BubbleNodeOpenGLImpl(Context  c)
    {


        context = c;

        iconOffset= new PointF();
        position = new PointF();
        rotation = new PointF();
        scale = new PointF();
        direction = new PointF();

        // context is assigned first because the receiver is built from getContext(), which just
        // returns that field.
        receiver = new BubbleNodeBroadcastReceiver(this, getContext());

        // A concurrent queue lets intent callbacks and the delayed activation post work that
        // update then runs on its own thread.
        eventQueue = new ConcurrentLinkedQueue();
    }

    /**
     * Reads settings from the map, each optional key falling back to a default; "index" and
     * "offerData" are required. Any value of the wrong type fails at its cast, and a missing
     * "index" fails when null is unboxed.
     */
    @Override
    public void initialise(HashMap<String, Object> initialisationData)
    {
        OffersLog.d(LOG_TAG, "initialise", false);

        this.index = (Integer) initialisationData.get("index");

        this.iconOffset.x = 0.0f;
        this.iconOffset.y = 0.0f;


        // Defaults that the optional "speed" key may replace below.
        targetSpeed = 30.0f;
        alphaMultiplier = 1.0f;

        // Get the telemetry object
        if (initialisationData.containsKey("telemetryHandler"))
            offerGuiTelemetryHandler = (OfferGuiTelemetryHandler)initialisationData.get("telemetryHandler");

        // Get the session
        if (initialisationData.containsKey("guiSession"))
            offerGuiSession = new WeakReference<OfferGuiSession>((OfferGuiSession)initialisationData.get("guiSession"));

        // Get the speed
        if (initialisationData.containsKey("speed"))
            targetSpeed = (Float) initialisationData.get("speed");

        // Get the rotation
        float rotZRate = 0.0f;
        if (initialisationData.containsKey("rotationRateZ"))
            rotZRate = (Float) initialisationData.get("rotationRateZ");
        // Example: a "rotationRateZ" of 90 becomes about 1.5708 radians per second.
        rotationRateZRadians = (float) Math.toRadians(rotZRate);

        // Get the offer data
        offer = (Offer)initialisationData.get("offerData");

        // A null bitmap aborts initialisation before any sprite matrix or state exists, leaving
        // the node unusable.
        Bitmap offerImage = offer.getPurgableBitmap();

        if (offerImage == null)
            throw new IllegalStateException("Failed to get purgeable bitmap from offer data");
        iconSprite = new SpriteOpenGLImpl(getContext(), offer.getId().toString(), offerImage, true);

        // Get the bubble image name
        String imageName = null;
        if (initialisationData.containsKey("image"))
            imageName = (String) initialisationData.get("image");
        // Without "image" no bubble sprite is made and draw, updateMatrices and the other sprite
        // calls skip it.
        if (imageName != null)
            bubbleSprite = new SpriteOpenGLImpl(getContext(), "bubble", imageName);

        // See if we should load the reflection
        boolean reflectionsEnabled = false;
        if (initialisationData.containsKey("reflectionsEnabled"))
            reflectionsEnabled = (Boolean) initialisationData.get("reflectionsEnabled");
        // The reflection sprite is made only when "reflectionsEnabled" is true and a "reflection"
        // name is also given.
        if (reflectionsEnabled)
        {
            String reflectionImageName = null;
            if (initialisationData.containsKey("reflection"))
                reflectionImageName = (String) initialisationData.get("reflection");
            if (reflectionImageName != null)
                bubbleSpriteReflection = new SpriteOpenGLImpl(getContext(), "bubblereflection", reflectionImageName);
        }


        // Get the bubble size
        float size = 128.0f;
        if (initialisationData.containsKey("size"))
            size = (Float) initialisationData.get("size");
        // Size is given in base units and scaled to the device here; example: 128 with a content
        // scale of 2 becomes 256.
        size *= DeviceUtils.contentScaleFactor(context);

        // Get the size scale factor
        float sizeScaleFactor = 1.0f;
        if (initialisationData.containsKey("sizeScaleFactor"))
            sizeScaleFactor = (Float) initialisationData.get("sizeScaleFactor");
        // Example: 128 × 2 × 0.25 = 64, which the next step raises to 75, the smallest diameter
        // allowed.
        size *= sizeScaleFactor;

        // Clamp the size so it doesn't fall below the minimum
        size = Math.max(size, 75.0f);


        // Cache the final diameter so other code can find the radius
        diameter = size;


        // Work out the starting corner
        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (initialisationData.containsKey("corner"))
            corner = (OfferSession.OffersCorner) initialisationData.get("corner");

        // Set initial position based on starting corner
        PointF startingPosition = determineInitialPositionFromCorner(corner);
        // Must come after diameter is set, since the corner placement pushes the bubble one
        // diameter off screen.
        setPosition(startingPosition);

        // Get the release angle or default to 45 degrees if not set
        float angle = 45.0f;
        if (initialisationData.containsKey("releaseAngle"))
            angle = (Float) initialisationData.get("releaseAngle");

        // Convert to radians
        float angleRadians = (float) Math.toRadians(angle);

        // Work out the direction vector to use from the corner and release angle (always going away from the corner)
        direction = determineInitialDirectionsFromCorner(corner, angleRadians);


        // Set the speed
        speed = targetSpeed;

        // Spin starts at zero; update advances x from here.
        rotation = new PointF(0.0f, 0.0f);


        // Example: diameter 75 gives a scale of (37.5, 37.5).
        scale = new PointF(radius(), radius());

        // Get the icon scale factor
        iconScaleFactor = 0.65f;
        // With diameter 75 and the default 0.65, iconScale = 37.5 × 0.65 = 24.375; a factor under
        // 0.5 is raised to 0.5.
        if (initialisationData.containsKey("iconScale"))
            iconScaleFactor = (Float) initialisationData.get("iconScale");

        // Clamp minimum to 50%
        iconScaleFactor = Math.max(iconScaleFactor, 0.5f);

        // Scale the icon relative to the radius
        iconScale = radius() * iconScaleFactor;

        // Enable collision
        collisionEnabled = true;
        // The node starts collidable with changes to that flag disallowed; both are exposed
        // through the accessors for other code to read and change.
        allowCollisionChanges = false;

        // See if we are using tap to release
        boolean tapToRelease = false;
        // Tap-to-release inserts two extra states and changes where the intro delay leads, as set
        // up below.
        if (initialisationData.containsKey("tapToRelease"))
            tapToRelease = (Boolean) initialisationData.get("tapToRelease");


        // Initialise the matrices used for rendering
        updateMatrices();

        // Create the floating state for the bubble and configure it
        BubbleNodeStateFloating floatingState = new BubbleNodeStateFloating(this);
        // The floating state gets the scale object just built, so this has to follow the scale
        // assignment above.
        floatingState.setOriginalScale(scale);
        floatingState.setInvertedYAxis(false);
        floatingState.setInvertedXAxis(true);
        floatingState.parseProperties(initialisationData);

        // Create the pop state for the bubble and configure it
        BubbleNodeStatePop popState = new BubbleNodeStatePop(this);
        // The pop state is the only state here handed the offer itself.
        popState.setOffer(offer);
        popState.parseProperties(initialisationData);


        // Create the swipe off right state
        BubbleNodeStateSwipeOffRight swipeOffRightState = new BubbleNodeStateSwipeOffRight(this);
        swipeOffRightState.parseProperties(initialisationData);


        // Create the fade off state
        BubbleNodeStateFadeOff fadeOffState = new BubbleNodeStateFadeOff(this);
        fadeOffState.parseProperties(initialisationData);

        // Create the close state
        BubbleNodeStateClose closeState = new BubbleNodeStateClose(this);

        // Create the release state
        BubbleNodeStateRelease releaseState = new BubbleNodeStateRelease(this);

        // Create the intro delay state
        BubbleNodeStateIntroDelay introDelayState = new BubbleNodeStateIntroDelay(this);
        // The intro delay runs first and then switches to the state named through setNextState
        // below.
        introDelayState.parseProperties(initialisationData);


        // Create the state machine
        StateMachine theStateMachine = new StateMachine();

        // Default chain: intro delay, then release with velocity using release type "auto".
        String postIntroDelayState = "releasewithvelocity";
        String releaseType = "auto";

        // Does the node use tap to release?
        if (tapToRelease)
        {

            // Transition-to-corner and corner states exist only in tap-to-release mode; the intro
            // delay then leads to "transtocorner" and the release type becomes "cornerTap".
            BubbleNodeStateTransitionToCorner transToCornerState = new BubbleNodeStateTransitionToCorner(this);

            float cornerOffsetScaleFactor = 1.0f;
            if (initialisationData.containsKey("cornerOffsetScaleFactor"))
                cornerOffsetScaleFactor = (Float) initialisationData.get("cornerOffsetScaleFactor");

            // Needs iconScale, so it must run after the icon scale is computed. Example:
            // bottom-right, iconScale 24.375, factor 1, screen right 1080 gives (1055.625,
            // 24.375).
            PointF targetPos = determineTransitionToCornerTargetPosFrom(corner, cornerOffsetScaleFactor);

            transToCornerState.setTargetPos(targetPos);
            transToCornerState.setOfferId(offer.getId().toString());
            transToCornerState.setInvertedYAxis(false);
            transToCornerState.setInvertedXAxis(true);
            transToCornerState.parseProperties(initialisationData);


            BubbleNodeStateCorner cornerState = new BubbleNodeStateCorner(this);
            cornerState.setInvertedYAxis(false);
            cornerState.setInvertedXAxis(true);
            cornerState.parseProperties(initialisationData);

            theStateMachine.addState(transToCornerState, "transtocorner");
            theStateMachine.addState(cornerState, "corner");

            postIntroDelayState = "transtocorner";

            releaseType = "cornerTap";
        }

        // Create the release with velocity state
        BubbleNodeStateReleaseWithVelocity releaseWithVelocityState = new BubbleNodeStateReleaseWithVelocity(this, releaseType);
        // Built after the tap-to-release branch because its release type depends on that choice.
        releaseWithVelocityState.parseProperties(initialisationData);

        // Hook the delay state as the first to be ran
        introDelayState.setNextState(postIntroDelayState);

        // These names are the keys the machine switches by; "introdelay" must be registered before
        // setState uses it, and postIntroDelayState must name a registered state.
        theStateMachine.addState(introDelayState, "introdelay");
        theStateMachine.addState(releaseWithVelocityState, "releasewithvelocity");
        theStateMachine.addState(releaseState, "release");
        theStateMachine.addState(floatingState, "floating");
        theStateMachine.addState(popState, "pop");
        theStateMachine.addState(swipeOffRightState, "swipeoffright");
        theStateMachine.addState(fadeOffState, "fadeoff");
        theStateMachine.addState(closeState, "close");


        // Set the starting state for the the state machine
        theStateMachine.setState("introdelay");


        // Set the new state machine
        stateMachine = theStateMachine;

    }

    /**
     * Stops the states, then frees the sprites at once rather than through the queue, then stops
     * and drops the receiver.
     */
    @Override
    public void shutdown()
    {
        OffersLog.d(LOG_TAG, "Shutdown");

        // Forward shutdown to states
        stateMachine.shutdown();

        shutdownSprites();

        receiver.shutdown();
        receiver = null;
    }


    /**
     * Accepts every message and does nothing with it.
     */
    @Override
    public void processMessage(HashMap<String, Object> params)
    {

    }

    /**
     * Queued events run first, so a removal or sprite shutdown asked for elsewhere lands before
     * the states move the node and the matrices are rebuilt from the new values.
     */
    @Override
    public void update(double timestep, double nominalTimestepFactor)
    {
        processEventQueue();

        // Update the state machine
        stateMachine.updateState(timestep, nominalTimestepFactor);

        // Update the matrices used for rendering the sprites
        updateMatrices();

        // Work out rotation
        float speedScale = speed/targetSpeed;

        // Example: speed 15, target 30 gives scale 0.5; at 1.5708 rad/s that is 0.7854 rad/s, and
        // a 0.016 s step gives sin(0.01257) ≈ 0.01257, about 0.72 degrees added.
        float rotationZPerSecond = rotationRateZRadians*speedScale;
        float rotationZPerSecondSin = FloatMath.sin((float)(rotationZPerSecond * timestep));
        // the rotation is kept in degrees, as the matrices and the pop emitter take it
        this.rotation = new PointF(this.rotation.x+(float)Math.toDegrees(rotationZPerSecondSin), 0.0f);
    }

    /**
     * Drains the queue in one pass; each item is handled in its own try so one failure neither
     * stops the rest nor stops the frame.
     */
    private void processEventQueue()
    {
        // NOTE: use of a single one item at a time try..poll..catch pattern is deliberate as exceptions
        // are processed in the context of the item being processed, NOT the entire queue as a whole.
        // We do NOT want any exceptions during processing a single item to cause the remaining items in
        // the queue never to be processed. Any errors in the queue itself are caught and logged.

        try
        {
            String element = null;
            do
            {
                // poll returns null once the queue is empty, which ends the loop; items added
                // while draining are picked up in the same pass.
                element = (String) eventQueue.poll();

                if (element != null)
                {
                    OffersLog.d(LOG_TAG, "Processing event: " + element);
                    try
                    {
                        // Only the two event names posted inside this class are recognised;
                        // anything else is logged and dropped.
                        if (element.equals("shutdownSprites"))
                        {
                            shutdownSprites();
                        }
                        else if (element.equals("removeFromScene"))
                        {
                            removeFromScene();
                        }
                        else
                        {
                            OffersLog.e(LOG_TAG, "Invalid event type specified: " + element);
                        }
                    }
                    catch (Throwable e)
                    {
                        OffersLog.e(LOG_TAG, "Failed to process event " + element);
                        e.printStackTrace();
                    }
                }
            }
            while (element != null);
        }
        catch (Throwable e)
        {
            // It should never come to this!
            OffersLog.e(LOG_TAG, "Failed to process event queue");
            e.printStackTrace();
        }
    }

    /**
     * The icon is drawn first with ordinary alpha blending, then the bubble and reflection go over
     * it.
     */
    @Override
    public void draw(float[] projectionMatrix)
    {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if(iconSprite != null)
        {
            iconSprite.drawWithProjectionMatrix(projectionMatrix);
        }
        // Switches to source plus destination times one minus source colour, so the bubble
        // lightens what lies under it instead of hiding it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        if(bubbleSprite != null)
        {
            bubbleSprite.drawWithProjectionMatrix(projectionMatrix);
        }
        if(bubbleSpriteReflection != null)
        {
            bubbleSpriteReflection.drawWithProjectionMatrix(projectionMatrix);
        }
    }

    /**
     * Tests a point given with y measured from the top of the screen against the bubble circle,
     * comparing squared distances so no square root is needed.
     */
    @Override
    public boolean hitTest(PointF point)
    {
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        float boundsY = screenBounds.height();
        // Flips the node's upward-growing y into top-down screen space; example: screen height
        // 1920 and position y 100 give 1820.
        PointF savedPosition = new PointF(this.position.x, boundsY - this.position.y);
        float xdiff = savedPosition.x - point.x;
        float ydiff = savedPosition.y - point.y;

        float xdiffSqr = xdiff * xdiff;
        float ydiffSqr = ydiff * ydiff;
        float distSqr = xdiffSqr + ydiffSqr;

        float radius = this.radius();
        float radiusSqr = radius * radius;

        return distSqr <= radiusSqr;
    }

    /**
     * Circle overlap test in the node's own coordinate space, with no y flip. Example: radius
     * 37.5, testRadius 20, centres 50 apart: 2500 ≤ 57.5² = 3306.25, so true.
     */
    @Override
    public boolean hitTest(PointF testPoint, float testRadius)
    {
        PointF savedPosition = new PointF(this.position.x, this.position.y);
        float xdiff = savedPosition.x - testPoint.x;
        float ydiff = savedPosition.y - testPoint.y;

        float xdiffSqr = xdiff * xdiff;
        float ydiffSqr = ydiff * ydiff;
        float distSqr = xdiffSqr + ydiffSqr;

        float radius = radius();
        float radiusSqr = (radius + testRadius) * (radius + testRadius);

        return distSqr <= radiusSqr;
    }

    /**
     * Since direction has unit length, the result's length equals speed.
     */
    @Override
    public PointF velocity()
    {
        float velX = direction.x * speed;
        float velY = direction.y * speed;

        return new PointF(velX, velY);
    }

    @Override
    public void setScale(PointF scale)
    {
        // Takes effect on the sprites at the next updateMatrices, which update runs after the
        // states.
        this.scale = scale;
    }

    @Override
    public PointF scale()
    {
        return scale;
    }

    @Override
    public void setRotation(PointF rotation)
    {
        // update replaces this every frame with a new point whose x is advanced and whose y is
        // zero.
        this.rotation = rotation;
    }

    @Override
    public PointF rotation()
    {
        return rotation;
    }

    /**
     * Example: diameter 75 gives 37.5.
     */
    @Override
    public float radius()
    {
        return diameter * 0.5f;
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled)
    {
        this.collisionEnabled = collisionEnabled;
    }

    @Override
    public boolean collisionEnabled()
    {
        return collisionEnabled;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowCollisionChanges)
    {
        this.allowCollisionChanges = allowCollisionChanges;
    }

    @Override
    public boolean allowCollisionChanges()
    {
        return allowCollisionChanges;
    }

    /**
     * Applied to each sprite at once; sprites already shut down are skipped.
     */
    @Override
    public void setAlphaMultiplier(float alphaMultiplier)
    {
        this.alphaMultiplier = alphaMultiplier;

        // Update the sprites
        if (iconSprite != null)
        {
            iconSprite.updateAlpha(alphaMultiplier);
        }
        if (bubbleSprite != null)
        {
            bubbleSprite.updateAlpha(alphaMultiplier);
        }
        if (bubbleSpriteReflection != null)
        {
            bubbleSpriteReflection.updateAlpha(alphaMultiplier);
        }
    }

    @Override
    public float alphaMultiplier()
    {
        return alphaMultiplier;
    }

    /**
     * The stored point is read by updateMatrices and both hit tests.
     */
    @Override
    public void setPosition(PointF position)
    {
        this.position = position;
    }

    @Override
    public PointF position()
    {
        return this.position;
    }

    @Override
    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    @Override
    public float speed()
    {
        return this.speed;
    }

    /**
     * Example: (3, 4) has length 5 and is stored as (0.6, 0.8).
     */
    @Override
    public void setDirection(PointF direction)
    {
        // Normalise direction
        float lengthSqr = direction.x * direction.x + direction.y * direction.y;
        float length = 0.0f;
        // A zero vector is ignored, so the previous direction stays.
        if (lengthSqr > 0.0f)
        {
            length = FloatMath.sqrt(lengthSqr);

            float normalisedDirectionX = direction.x / length;
            float normalisedDirectionY = direction.y / length;
            this.direction = new PointF(normalisedDirectionX, normalisedDirectionY);
        }
    }

    @Override
    public PointF direction()
    {
        return direction;
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    /**
     * Rebuilds the live sprites' resources; the icon takes a fresh bitmap from the offer, with the
     * same flag used when it was first made.
     */
    @Override
    public void recreateAssets()
    {
        if(this.bubbleSprite!=null)
        {
            this.bubbleSprite.recreate();
        }
        if(this.bubbleSpriteReflection!=null)
        {
            this.bubbleSpriteReflection.recreate();
        }
        if (this.iconSprite!=null)
        {
            Bitmap offerImage = offer.getPurgableBitmap();
            this.iconSprite.recreate(offerImage, true);
        }
    }

    /**
     * All four touch callbacks and gestureRecognized pass straight to the state machine, so the
     * current state decides the response.
     */
    @Override
    public void touchesBegan(MotionEvent event, View overlayView)
    {
        stateMachine.touchesBegan(event, overlayView);
    }

    @Override
    public void touchesMoved(MotionEvent event, View overlayView)
    {
        stateMachine.touchesMoved(event, overlayView);
    }

    @Override
    public void touchesCancelled(MotionEvent event, View overlayView)
    {
        stateMachine.touchesCancelled(event, overlayView);
    }

    @Override
    public void touchesEnded(MotionEvent event, View overlayView)
    {
        stateMachine.touchesEnded(event, overlayView);
    }

    @Override
    public void gestureRecognized(GestureRecognizer gr)
    {
        stateMachine.gestureRecognized(gr);
    }

    /**
     * Builds one array in three steps: translate and scale for the reflection, then rotation added
     * for the bubble, then a reset and separate translate and scale for the icon.
     */
    private void updateMatrices()
    {
        float modelMatrix[] = new float[16];

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, position.x, position.y, 0.0f);
        Matrix.scaleM(modelMatrix, 0, scale.x, scale.y, 1.0f);

        // The reflection receives the matrix before rotation is applied, so it does not spin with
        // the bubble.
        if(bubbleSpriteReflection!=null)
        {
            bubbleSpriteReflection.setMatrix(modelMatrix);
        }

        // Spins about z by rotation.x in degrees, the unit rotateM takes.
        Matrix.rotateM(modelMatrix, 0, rotation.x, 0.0f, 0.0f, 1.0f);
        if(bubbleSprite !=null)
        {
            bubbleSprite.setMatrix(modelMatrix);
        }

        // The icon gets its own matrix from identity: offset position, iconScale and no rotation.
        Matrix.setIdentityM(modelMatrix, 0);
        float iconPosX = position.x + iconOffset.x;
        float iconPosY = position.y + iconOffset.y;
        Matrix.translateM(modelMatrix, 0, iconPosX, iconPosY, 0.0f);
        Matrix.scaleM(modelMatrix, 0, iconScale, iconScale, 1.0f);

        if(iconSprite!=null)
        {
            iconSprite.setMatrix(modelMatrix);
        }
    }

    /**
     * Places the bubble one diameter outside the chosen corner. Example: bottom-right, right edge
     * 1080, diameter 75 gives (1155, -75). An unmatched corner leaves (0, 0).
     */
    private PointF determineInitialPositionFromCorner(OfferSession.OffersCorner corner)
    {
        RectF screenBounds = DeviceUtils.screenbounds(getContext());

        float xpos = 0.0f;
        float ypos = 0.0f;

        switch (corner)
        {
            case OFFERS_CORNER_BOTTOM_LEFT:
                xpos = -this.diameter;
                ypos = -this.diameter;
                break;
            case OFFERS_CORNER_BOTTOM_RIGHT:
                xpos = screenBounds.right + this.diameter;
                ypos = -this.diameter;
                break;
            case OFFERS_CORNER_TOP_LEFT:
                xpos = -this.diameter;
                ypos = screenBounds.bottom + this.diameter;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                xpos = screenBounds.right + this.diameter;
                ypos = screenBounds.bottom + this.diameter;
                break;
            default:
                break;
        }

        return new PointF(xpos, ypos);
    }

    /**
     * Points away from the corner into the screen. Example: bottom-left at 45 degrees gives about
     * (0.7071, 0.7071); bottom-right flips x to -0.7071.
     */
    private PointF determineInitialDirectionsFromCorner(OfferSession.OffersCorner corner, float angleRadians)
    {
        float dirX = 0.0f;
        float dirY = 0.0f;

        switch (corner)
        {
            case OFFERS_CORNER_BOTTOM_LEFT:
                dirX = FloatMath.cos(angleRadians);
                dirY = FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_BOTTOM_RIGHT:
                dirX = -FloatMath.cos(angleRadians);
                dirY = FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                dirX = FloatMath.cos(angleRadians);
                dirY = -FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                dirX = -FloatMath.cos(angleRadians);
                dirY = -FloatMath.sin(angleRadians);
                break;
            default:
                break;
        }

        return new PointF(dirX, dirY);
    }

    /**
     * Target sits inside the corner by iconScale × cornerOffsetScaleFactor on each axis; an
     * unmatched corner yields (0, 0).
     */
    private PointF determineTransitionToCornerTargetPosFrom(OfferSession.OffersCorner corner, float cornerOffsetScaleFactor)
    {
        RectF screenBounds = DeviceUtils.screenbounds(getContext());

        PointF targetPos = new PointF(0.0f, 0.0f);

        switch (corner)
        {
            case OFFERS_CORNER_BOTTOM_LEFT:
                PointF cornerOffset1 = new PointF(+iconScale * cornerOffsetScaleFactor, +iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(0.0f + cornerOffset1.x, 0.0f + cornerOffset1.y);
                break;
            case OFFERS_CORNER_BOTTOM_RIGHT:
                PointF cornerOffset2 = new PointF(-iconScale * cornerOffsetScaleFactor, +iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(screenBounds.right + cornerOffset2.x, 0.0f + cornerOffset2.y);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                PointF cornerOffset3 = new PointF(+iconScale * cornerOffsetScaleFactor, -iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(0.0f + cornerOffset3.x, screenBounds.bottom + cornerOffset3.y);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                PointF cornerOffset4 = new PointF(-iconScale * cornerOffsetScaleFactor, -iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(screenBounds.right + cornerOffset4.x, screenBounds.bottom + cornerOffset4.y);
                break;
            default:
                break;
        }

        return targetPos;
    }

    /**
     * Nulls each sprite after stopping it, so draw, updateMatrices, setAlphaMultiplier and
     * recreateAssets skip it afterwards and a second call does nothing.
     */
    private void shutdownSprites()
    {
        if (bubbleSprite != null)
        {
            bubbleSprite.shutdown();
            bubbleSprite = null;
        }

        if (bubbleSpriteReflection != null)
        {
            bubbleSpriteReflection.shutdown();
            bubbleSpriteReflection = null;
        }

        if (iconSprite != null)
        {
            iconSprite.shutdown();
            iconSprite = null;
        }
    }

    private void removeFromScene()
    {
        // Removes this node through the scene-graph singleton.
        Scenegraph.getInstance().removeNode(this);
    }

    /**
     * Runs 500 ms after activateOffer: records telemetry, tells the session if it is still alive,
     * then queues removal for the next update.
     */
    private void deferredActivation()
    {
        offerGuiTelemetryHandler.offerWasActivatedWithIndex(offer, this.index);
        OfferGuiSession guiSession = offerGuiSession.get();
        if (guiSession != null)
        {
            guiSession.activateOfferWithIndex(offer, this.index);
        }

        eventQueue.add("removeFromScene");
    }

    @Override
    public void setIconScale(float iconScale)
    {
        this.iconScale = iconScale;
    }

    @Override
    public float iconScaleFactor()
    {
        return iconScaleFactor;
    }

    @Override
    public void setIconOffset(PointF iconOffset)
    {
        this.iconOffset = iconOffset;
    }

    @Override
    public float targetSpeed()
    {
        return targetSpeed;
    }


    /**
     * For a matching intent, schedules the deferred activation and queues sprite shutdown; the
     * shutdown is queued whether or not the scheduling succeeded. Intents missing the extra read
     * as 0.
     */
    @Override
    public void activateOffer(Intent intent)
    {
        int hashcode = intent.getIntExtra("ownerhashcode",0);
        if(hashcode==this.hashCode())
        {
            try
            {
                // A Handler made this way binds to the calling thread's Looper and throws on a
                // thread without one, which the catch below logs.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        deferredActivation();
                    }
                }, 500);
            }
            catch (Throwable throwable)
            {
                OffersLog.e(LOG_TAG, "Exception occured trying to queue up deferred activation");
                throwable.printStackTrace();
            }

            // Get ready for shutdown and activation
            eventQueue.add("shutdownSprites");
        }
    }

    /**
     * For a matching intent, logs the close to telemetry and queues removal; sprites are not shut
     * down here.
     */
    @Override
    public void closeOffer(Intent intent)
    {
        int hashcode = intent.getIntExtra("ownerhashcode",0);
        if(hashcode==this.hashCode())
        {
            offerGuiTelemetryHandler.offerWasClosedWithIndex(offer, this.index);

            eventQueue.add("removeFromScene");
        }
    }

    /**
     * For a matching intent, only queues removal from the scene.
     */
    @Override
    public void removeNode(Intent intent)
    {
        int hashcode = intent.getIntExtra("ownerhashcode",0);
        if(hashcode==this.hashCode())
        {
            eventQueue.add("removeFromScene");
        }
    }

    /**
     * For a matching intent, reports the release to telemetry and to the session if it is still
     * alive; the node keeps running.
     */
    @Override
    public void offerReleased(Intent intent)
    {
        int hashcode = intent.getIntExtra("ownerhashcode",0);
        if(hashcode==this.hashCode())
        {
            offerGuiTelemetryHandler.offerWasReleasedWithIndex(offer, this.index);
            OfferGuiSession guiSession = offerGuiSession.get();
            if (guiSession != null)
            {
                guiSession.offerWasReleasedWithIndex(offer, this.index);
            }
        }
    }
}
