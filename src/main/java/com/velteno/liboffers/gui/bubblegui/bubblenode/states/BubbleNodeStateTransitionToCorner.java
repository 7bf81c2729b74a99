package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Implements the transition to corner state of a bubble node.
 */
public class BubbleNodeStateTransitionToCorner extends BubbleNodeStateImpl implements GestureEvents, TouchEvents {

    private String offerId;
    private PointF targetPos;
    private boolean invertedYAxis = false;
    private boolean invertedXAxis;

    private boolean moved;
    private boolean releaseBubble;
    private boolean releaseBubbleWithVelocity;
    private PointF lastTranslation;
    private String nextState;

    /**
     * Constructor.
     *
     * @param owner Reference to the owning scene node
     */
    public BubbleNodeStateTransitionToCorner(SceneNode owner) {
        super(owner);
    }

    /**
     * Invoked by the state manager once the transition to corner state is active.
     */
    @Override
    public void enter() {
        // Flags are reset on each entry. targetPos must be set before the first update, which
        // dereferences it while not moved.
        this.moved = false;
        this.releaseBubble = false;
        this.releaseBubbleWithVelocity = false;
        this.nextState = null;

        Intent intent = new Intent("showbadgenotification");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        // This is whatever was last passed to setOfferId, or null if it was never called.
        intent.putExtra("offerid", this.offerId);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(owner().getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Invoked when a touch event has begun.
     *
     * @param event Reference to the motion event
     * @param view Reference to the sender view
     */
    @Override
    public void touchesBegan(MotionEvent event, View view) {
        // Do nothing
    }

    /**
     * Invoked when a touch event has moved.
     *
     * @param event Reference to the motion event
     * @param view Reference to the sender view
     */
    @Override
    public void touchesMoved(MotionEvent event, View view) {
        // Do nothing
    }

    /**
     * Invoked when a touch event has been cancelled.
     *
     * @param event Reference to the motion event
     * @param view Reference to the sender view
     */
    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        // Do nothing
    }

    /**
     * Invoked when a touch event touches ended.
     *
     * @param event Reference to the motion event
     * @param view Reference to the sender view
     */
    @Override
    public void touchesEnded(MotionEvent event, View view) {
        if (moved) {
            // Create points
            PointF location = new PointF(event.getX(), event.getY());
            int history = event.getHistorySize();
            // With no history samples, prevLocation equals location, so the touch adds nothing and
            // only the last pan delta counts.
            PointF prevLocation = history > 0 ? new PointF(event.getHistoricalX(history - 1), event.getHistoricalY(history - 1)) : location;

            // Compute direction
            float deltaX = (location.x - prevLocation.x);
            float deltaY = (location.y - prevLocation.y);

            // Check y axis and invert in necessary
            if (this.invertedYAxis) {
                deltaY = -deltaY;
            }

            // Check x axis and invert if necessary
            if (this.invertedXAxis) {
                deltaX = -deltaX;
            }

            // Translate
            deltaX += lastTranslation.x;
            deltaY += lastTranslation.y;

            // Modulate a little
            deltaX *= 0.5f;
            deltaY *= 0.5f;

            // Set direction
            PointF delta = new PointF(deltaX, deltaY);

            // Calculate changes in position based on touch event
            updatePositionFromTouchEvent(delta);

            // Calculate change in direction and speed based on touch event
            updateDirectionAndSpeedFromTouchEvent(delta);

            this.releaseBubble = true;
        }
    }

    /**
     * Invoked when a registered gesture has been recognized.
     *
     * @param gestureRecognizer Reference to the occurred gesture
     */
    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        if (gestureRecognizer instanceof TapGestureRecognizer) {
            this.releaseBubbleWithVelocity = true;
        } else if (gestureRecognizer instanceof PanGestureRecognizer) {
            this.moved = true;
            PanGestureRecognizer panGesture = (PanGestureRecognizer) gestureRecognizer;
            PointF translate = panGesture.getDelta();
            // Check y axis and invert in necessary
            if (this.invertedYAxis) {
                // The inversion writes into the PointF returned by getDelta and happens before it
                // is stored. lastTranslation is therefore already in node axes, and touchesEnded
                // inverts only the raw touch step.
                translate.y = -translate.y;
            }

            // Check x axis and invert if necessary
            if (this.invertedXAxis) {
                translate.x = -translate.x;
            }

            // lastTranslation is assigned only here, in the same branch that sets moved.
            // touchesEnded reads it only when moved is true, so it is never null there.
            lastTranslation = translate;
            updatePositionFromTouchEvent(translate);
        }
    }

    /**
     * Updates the bubble node and the state.
     *
     * @param timestep Time step since previous update call
     * @param nominalTimestepFactor Time step relative to the nomimal refreshrate.
     * @return Returns the next state
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        // Interpolation runs only while the bubble has not been dragged. After a pan, the bubble
        // follows the finger and does not settle in the corner by itself.
        if (!moved) {
            // Obtain current position
            PointF position = this.owner().position();

            // Move towards target position
            float timeCompensatedInterpRate = 0.1f * (float) nominalTimestepFactor;
            float newPosX = position.x + ((this.targetPos.x - position.x) * timeCompensatedInterpRate);
            float newPosY = position.y + ((this.targetPos.y - position.y) * timeCompensatedInterpRate);

            // if distance to target is less then tolerance, we enter the corner state
            float maxDistance = 0.005f;
            // The tolerance is tested on the step just taken, not on the remaining distance. At
            // factor 1 the step is a tenth of the gap, so the snap happens once each axis is
            // within about 0.05 of the target.
            if (Math.abs(newPosX - position.x) < maxDistance && Math.abs(newPosY - position.y) < maxDistance) {
                this.owner().setPosition(targetPos);
                this.nextState = "corner";
            } else {
                this.owner().setPosition(new PointF(newPosX, newPosY));
            }
        }
        // The release checks run after interpolation and override "corner". A drag release takes
        // precedence over a tap release.
        if (releaseBubble) {
            // Send notification regarding the release of the bubble
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(owner().getContext());
            localBroadcastManager.sendBroadcast(intent);
            nextState = "release";

        } else if (releaseBubbleWithVelocity) {
            // Send notification regarding the release of the bubble
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.owner().getContext());
            localBroadcastManager.sendBroadcast(intent);
            nextState = "releasewithvelocity";
        }

        // Null keeps this state. Once set, nextState persists across updates until enter resets
        // it.
        return nextState;
    }

    /**
     * Updates the position of the bubble node based on touch event.
     *
     * @param delta Latest delta since last update
     */
    private void updatePositionFromTouchEvent(PointF delta) {
        float xpos = this.owner().position().x + delta.x;
        float ypos = this.owner().position().y + delta.y;
        this.owner().setPosition(new PointF(xpos, ypos));
    }

    /**
     * Updates direction and speed of a node based on touch event.
     *
     * @param delta Latest delta since last update
     */
    private void updateDirectionAndSpeedFromTouchEvent(PointF delta) {
        this.owner().setDirection(delta);

        float lengthSqr = delta.x * delta.x + delta.y * delta.y;
        float length = FloatMath.sqrt(lengthSqr);

        // Speed is 30 times the delta length, capped at the bubble maximum. For example, a delta
        // of (3,4) has length 5 and gives 150 before the cap.
        float nodeSpeed = 30.0f * length;
        this.owner().setSpeed(Math.min(nodeSpeed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
    }

    /**
     * Sets the id of the offer associated with the bubble node.
     *
     * @param id Offer id
     */
    public void setOfferId(String id) {
        this.offerId = id;
    }

    /**
     * Sets the target position associated to the transition to corner mode which represents the
     * position on the corner.
     *
     * @param targetPos Target position
     */
    public void setTargetPos(PointF targetPos) {
        this.targetPos = targetPos;
    }

    /**
     * Sets the y-axis mode to inverted or to be in the right layout orientation.
     *
     * @param inverted Whether or not the axis should be set to inverted
     */
    public void setInvertedYAxis(boolean inverted) {
        this.invertedYAxis = inverted;
    }

    /**
     * Sets the x-axis mode to inverted or to be in the right layout orientation.
     *
     * @param inverted Whether or not the axis should be set to inverted
     */
    public void setInvertedXAxis(boolean inverted) {
        this.invertedXAxis = inverted;
    }
}
