package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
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
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

/**
 * Floating behaviour of a bubble. update returns the name of the next state, or null to stay.
 */
public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements TouchEvents, GestureEvents {
	
    private static final String LOG_TAG = "Bubble-FloatingState";
	private String nextState;
	private double counter;
	
	// Touch / Gesture controlled values
	private boolean held;
	private boolean moved;
	private float lerp;

	// Wobble values
	private float[] oscillationDataX = new float[2];
	private float[] oscillationDataY = new float[2];
	
	private float[] oscillationCollisionData = new float[2];
	private float oscillationCollisionScale;
	private float oscillationCollisionScaleDuration;
	private float oscillationCollisionScaleTime;

	private float initialIconSpringDuration;
	private float currentIconSpringDuration;
	private static final float ICON_SPRING_DEFAULT_TIME = 1.5f;
	private static final float TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD = 0.5f; // Percentage of animation life time to pass until collisions ignored
	private static final float BUBBLE_EXPAND_SCALE = 30.f;
	private static final float BUBBLE_EXPAND_DURATION = 0.75f; // Seconds
	private static final float BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION = 1.5f;
	private float ignoreAngleChangeAndCollisionsTime;
	private float expandDuration;
	private float expandCurrentDuration;
	private PointF originalScale;

	// Normalised vector direction from the position of the last collided oscillating node to the position of this node.
	// Used for the spring back calculations.
	private PointF collisionVector;

	// Reference to the last collided node. Used to determine if we need to start collision calculations again.
	private SceneNode lastSceneNodeCollidedWith;
	
	// Random number generator 
	private Random randomNumberGenerator = new Random();

	// Angle change values
	private float[] angleChangeInitialData;
	private float recalculateAngleChangeInitialDuration;

	private float recalculateAngleChangeDuration;
	private float angleChangeTime;
	private float angleOffsetRadiansPerSecond;

	private boolean forceRecalculateAngleChange;

	private boolean doOnEdgeCollision;

	private float scaleCompensation = 1.f;

	private PointF lastTranslation;

	// Flag as to whether the Y axis is inverted or not
	private boolean invertedYAxis = false; 
	// Flag as to whether the X axis is inverted or not
	private boolean invertedXAxis = false;

    // A receiver to listen out for offers stacking and dismissing
    private BubbleNodeStateFloatingBroadcastReceiver receiver;

    // --- Settings ---

    // Pop methods
    private enum PopMethod {
        EXPAND, TAP
    }
    private PopMethod popMethod = PopMethod.TAP;

    // Defines whether the receiver thinks it's OK to continue with a pop or not
    private boolean canPop;

    // Speed dampen.  Larger values will result in bubbles reaching their target speed quicker.
    private float speedDampen;

    // Whether we allow change of angle or not
    private boolean angleChangeEnabled;


	public BubbleNodeStateFloating(SceneNode owner) {
		super(owner);
		this.oscillationDataX = new float[2];
		// Index 0 is the frequency and index 1 the amplitude, matching the property keys.
		this.oscillationDataX[0] = 2.25f;
		this.oscillationDataX[1] = 10.25f;
		this.oscillationDataY = new float[2];
		this.oscillationDataY[0] = 4.75f;
		this.oscillationDataY[1] = 8.75f;

		this.oscillationCollisionData = new float[2];
		this.oscillationCollisionData[0] = 50.0f;
		this.oscillationCollisionData[1] = 5.0f;

		// Bounces, collisions and angle changes are ignored for 1.5 s after entering.
		ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;

		// Index 0 is used when not hugging, 1 for a light collision wobble, and 2 for a strong
		// one.
		angleChangeInitialData = new float[3];
		angleChangeInitialData[0] = 35.f; // Default value when not in a bubble "hug"
		angleChangeInitialData[1] = 15.f; // Value when in a bubble "hug", smaller than default
		angleChangeInitialData[2] = 0.f; // Value when in a bubble "hug" 2, much smallerer than default

		speedDampen = 0.9f; // Larger values will result in bubbles reaching their target speed quicker.

		angleChangeEnabled = true;

		forceRecalculateAngleChange = false;

		doOnEdgeCollision = false;

        canPop = true; // By default we can!
	}
	
	@Override
	public void parseProperties(HashMap<String, Object> properties) {
		Object value;
		
		// Which pop method to use?
		value = properties.get("floatingPopMethod");
		// Values of any other type are ignored and the current value is kept.
		if (value != null && value instanceof PopMethod)
            popMethod = (PopMethod)value;

		// Options - Wobble X axis
		value = properties.get("floatingWobbleXFrequency");
		if (value != null && value instanceof Float)
			oscillationDataX[0] = (Float)value;

		value = properties.get("floatingWobbleXAmplitude");
		if (value != null && value instanceof Float)
			oscillationDataX[1] = (Float)value;

		// Options - Wobble Y axis
		value = properties.get("floatingWobbleYFrequency");
		if (value != null && value instanceof Float)
			oscillationDataY[0] = (Float)value;

		value = properties.get("floatingWobbleYAmplitude");
		if (value != null && value instanceof Float)
			oscillationDataY[1] = (Float)value;

		// Options - Collision Frequency / Amplitude
		value = properties.get("collisionToNodeFrequency");
		if (value != null && value instanceof Float)
			oscillationCollisionData[0] = (Float)value;

		value = properties.get("collisionToNodeAmplitude");
		if (value != null && value instanceof Float)
			oscillationCollisionData[1] = (Float)value;

		
		// Options - Angle Change
		value = properties.get("floatingAngleChangeEnabled");
		if (value != null && value instanceof Boolean)
			angleChangeEnabled = (Boolean)value;

		value = properties.get("floatingAngleChange");
		if (value != null && value instanceof Float)
			angleChangeInitialData[0] = (Float)value;
		
		value = properties.get("floatingAngleChangeTime");
		if (value != null && value instanceof Float)
			recalculateAngleChangeInitialDuration = (Float)value;

		// Options - Speed Dampen
		value = properties.get("floatingSpeedDampen");
		if (value != null && value instanceof Float)
			speedDampen = (Float)value;
	}

	@Override
	public void enter() {
        OffersLog.d(LOG_TAG, "Enter");

		// Defaults
		held = false;
		moved = false;
		nextState = null;
		owner().setAllowCollisionChanges(true);

		// Oscillation
		counter = 0.f;
		// Starts low so the first scale change eases in.
		lerp = 0.05f;
		oscillationCollisionScale = 0;
		oscillationCollisionScaleTime = 0;
		oscillationCollisionScaleDuration = 0;
		initialIconSpringDuration = 0;
		currentIconSpringDuration = 0;
		expandDuration = 0;
		expandCurrentDuration = 0;
		collisionVector = new PointF(0.0f, 0.0f);
		lastSceneNodeCollidedWith = null;
		
		//angle change
		angleChangeTime = 0.0f;
		recalculateAngleChangeDuration = 0.0f;
		forceRecalculateAngleChange = false;
		
		// Edge collision
		doOnEdgeCollision = false;

		// Collision / angle change
		ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;

        // By default we can pop
        canPop = true;
		
		createReleaseAudioEffect();

		// Register for other offers events.
		receiver = new BubbleNodeStateFloatingBroadcastReceiver(this, owner().getContext());
	}

	@Override
	public void exit() {
		// Reset icon offset (we might not be the floating state)
		if (owner() instanceof BubbleNode) {
			((BubbleNode)owner()).setIconOffset(new PointF(0.0f, 0.0f));
		}
		owner().setAllowCollisionChanges(false);

		if (receiver != null) {
			receiver.shutdown();
			receiver = null;
		}
	}

    /**
     * Every floating bubble receiving dismissoffers heads to "fadeoff" on its next update.
     */
    public void dismissOffer(Intent intent) {
        // Head to fade off
        nextState = "fadeoff";
    }

    public void offerActivationTransactionBegin(Intent intent) {
        // Is it us?
        int hashcode = intent.getIntExtra("ownerhashcode", 0);
        // A missing extra reads as 0.
        if (hashcode == owner().hashCode())
            // Yep - So we can't pop right now.
            canPop = false;
    }

    /**
     * Any end event re-enables popping, whichever bubble sent it.
     */
    public void offerActivationTransactionEnd(Intent intent) {
        // OK to pop when needed
        canPop = true;
    }

	private void createReleaseAudioEffect() {
	}

	private void createCollisionAudioEffect() {
	}

	/**
	 * Touch handler
	 */
	@Override
	public void touchesBegan(MotionEvent event, View view) {
		// User has grabbed bubble with their finger - Remove collision detection
		held = true;
		moved = false;
		// Collisions stay off while the finger holds the bubble.
		owner().setCollisionEnabled(false);
		oscillationCollisionScale = 0.0f;
		oscillationCollisionScaleTime = 0.0f;
		oscillationCollisionScaleDuration = 0.0f;
		lerp = 0.1f;
		// Cleared so a release after this touch cannot add a pan delta from an earlier drag.
		lastTranslation = new PointF(0.0f, 0.0f);
	}

	@Override
	public void touchesMoved(MotionEvent event, View view) {
		// User is dragging the bubble with their finger - Update the bubbles position
		// NOTE: This is handled by the pan gesture
	}

	@Override
	public void touchesEnded(MotionEvent event, View view) {
		// User has released the bubble from their finger - Re-instate collision detection
		// and set bubble in motion
		if (moved) {
			PointF location = new PointF(event.getX(), event.getY());
			
			int history = event.getHistorySize();
			// With no history, the previous point equals the current one, so only lastTranslation
			// contributes.
			PointF prevLocation = history > 0 ? new PointF(event.getHistoricalX(history - 1), event.getHistoricalY(history - 1)) : location;
			
			// Calculate Horizontal Translation 
			float deltaX = location.x - prevLocation.x;
			
			// Calculate Verticle Translation
			float deltaY = location.y - prevLocation.y;
			
			if (invertedYAxis) {
				deltaY = -deltaY;
			}
			
			if (invertedXAxis) {
				deltaX = -deltaX;
			}

			// Use this for intertia
			deltaX += lastTranslation.x;
			deltaY += lastTranslation.y;

			// Averages the final move step with the last pan delta. For example, (4,2) and (6,0)
			// give (5,1).
			deltaX *= 0.5f;
			deltaY *= 0.5f;

			// Update Values
			PointF delta = new PointF(deltaX, deltaY);
			updatePositionFromTouchEvent(delta);
			updateDirectionAndSpeedFromTouchEvent(delta);
			
			forceRecalculateAngleChange = true;
		}

		held = false;
		owner().setCollisionEnabled(true);
		lerp = 0.1f;
	}

	@Override
	public void touchesCancelled(MotionEvent event, View view) {
		// Bubble gesture from user was cancelled
		held = false;
		owner().setCollisionEnabled(true);
		lerp = 0.1f;
	}

	/**
	 * Gesture handler
	 */
	@Override
	public void gestureRecognized(GestureRecognizer gestureRecognizer) {
		if (gestureRecognizer instanceof PanGestureRecognizer) {
			// Pan Gesture - Update bubble position
			moved = true;
			PanGestureRecognizer panGesture = (PanGestureRecognizer)gestureRecognizer;
			
			PointF translate = panGesture.getDelta();
			
			// Invert Y axis Translation
			if (invertedYAxis) {
				translate.y = -translate.y;
			}
			
			// Invert X axis Translation
			if (invertedXAxis) {
				translate.x = -translate.x;
			}
			
			// Stored already inverted; touchesEnded inverts its own delta before adding this, so
			// both are in the same space.
			lastTranslation = translate;
			
			updatePositionFromTouchEvent(translate);
			
			lerp = 0.1f;
		} else if (gestureRecognizer instanceof TapGestureRecognizer) {
            // Tap event

            // What type of pop?
            if (popMethod == PopMethod.EXPAND) {
                // A "tap" really means something different here!  Make sure it's picked up by the state to create a pop.
                doOnEdgeCollision = true;
            } else if (popMethod == PopMethod.TAP) {
                // If ok, we can pop
                if (canPop) {
                    // Can re-activate - Send out a message saying we are popping
                    Intent intent = new Intent("offerActivationTransactionBegin");
                    intent.putExtra("ownerhashcode", owner().hashCode());
                    LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
                    // Tap means we should pop the bubble
                    nextState = "pop";
                } else {
                    // If not ok to pop, we can exhibit a bounce instead
                    doOnEdgeCollision = true;
                }
            }
		}
	}

	private void updatePositionFromTouchEvent(PointF delta) {
		// Update position
		float xpos = owner().position().x + delta.x;
		float ypos = owner().position().y + delta.y;

		owner().setPosition(new PointF(xpos, ypos));
	}

	private void updateDirectionAndSpeedFromTouchEvent(PointF delta) {
		// Update direction
		owner().setDirection(delta);

		// Calculate speed (factor in amount moved)
		float speedModifier = 30.0f;
		// Speed is 30 times the delta length, capped at the limit. For example, (3,4) gives 150.
		float lengthSqr = delta.x * delta.x + delta.y * delta.y;
		float length = FloatMath.sqrt(lengthSqr);
		float nodeSpeed = speedModifier * length;
		owner().setSpeed(Math.min(nodeSpeed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
	}

	@Override
	public String update(double timestep, double nominalTimestepFactor) {
		// Calculate next value
		if (!held) {
            // Update Direction & Speed
            // Calculate position
			Context context = owner().getContext();
			RectF screenBounds = DeviceUtils.screenbounds(context);
			PointF position = owner().position();
			PointF direction = owner().direction();
			PointF velocity = owner().velocity();

			float xpos = position.x + (velocity.x * (float)timestep);
			float ypos = position.y + (velocity.y * (float)timestep);
			
			// Bounce off the edges of the screen
			float rad = owner().radius();
			float diameter = 0;
            
			// Only do angle change and collisions again after a short time
			if (ignoreAngleChangeAndCollisionsTime <= 0.0f) {
				// With a diameter of 0, the bubble's edge is tested against the screen edge; the
				// left and top bounds are taken as 0.
				if (xpos - rad < -diameter) {
					// Flip only when heading outward, so a bubble still outside next frame is not
					// flipped back.
					if (direction.x < 0.0f) {
						OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
						direction.x = -direction.x;

						doOnEdgeCollision = true;
						forceRecalculateAngleChange = true;
					}
				} else if (xpos + rad > screenBounds.right + diameter) {
					if (direction.x > 0.0f) {
						OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
						direction.x = -direction.x;

						doOnEdgeCollision = true;
						forceRecalculateAngleChange = true;
					}
				}
	
				if (ypos - rad < -diameter) {
					if (direction.y  < 0.0f) {
						OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
						direction.y  = -direction.y;

						doOnEdgeCollision = true;
						forceRecalculateAngleChange = true;
					}
				} else if (ypos + rad > screenBounds.bottom + diameter) {
					if (direction.y > 0.0f) {
						OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
						direction.y = -direction.y;

						doOnEdgeCollision = true;
						forceRecalculateAngleChange = true;
					}
				}

				// Check oscillating nodes for collision
				SceneNode collidedNode = Scenegraph.getInstance().nodeCollision(owner());

				// Node Collision (only if we haven't collided with this node already)
				if (collidedNode != null && collidedNode != lastSceneNodeCollidedWith) {
					// Set direction of collided node
					direction = onNodeCollision(collidedNode);
					createCollisionAudioEffect();
				}
				
				// Angle Change
				if (angleChangeEnabled) {
					direction = calculateFinalDirectionAfterAngleChange(direction, timestep);
				}
			}
			
			
			// Collision with boundary of the cage
			if (doOnEdgeCollision) {
				OffersLog.d(LOG_TAG, "EDGECOLLISION");
				
				onEdgeCollision();
				createCollisionAudioEffect();
				
				doOnEdgeCollision = false;
			}

			// Only counts down outside the held state, so holding a bubble pauses the window.
			if (ignoreAngleChangeAndCollisionsTime > 0.0f) ignoreAngleChangeAndCollisionsTime -= timestep;

            // Update Direction, Position & Speed
			owner().setDirection(direction);
			owner().setPosition(new PointF(xpos, ypos));
			// Assumes the owner is a BubbleNode, unlike the guarded casts elsewhere.
			float targetSpeed = ((BubbleNode)owner()).targetSpeed();
			float speedDiff = targetSpeed - owner().speed();
			// Moves speed toward the target by (1 - speedDampen) of the gap per nominal step. For
			// example, at 0.9, a speed of 200 with a target of 100 becomes 190.
			owner().setSpeed(owner().speed() + speedDiff * (1 - speedDampen)*(float)nominalTimestepFactor);
		}

        // Oscillate bubble
		oscillateBubble(timestep, nominalTimestepFactor);

		// Icon oscillation
		if (currentIconSpringDuration > 0.0f) {
			updateIconSpringEffect(timestep);
		}

        // Return next state, if one has been assigned, in order to change the bubble
        return nextState;
	}
	
	/**
	 * Makes the bubble change direction slightly. Same speed.
	 */
	private PointF calculateFinalDirectionAfterAngleChange(PointF direction, double timestep) {
		float floatingAngleChangeDegrees = angleChangeInitialData[0]; // Default

		// If we are bubble hugging, lower values
		if (oscillationCollisionScale > 0.f) {
			// Edge bounces set the scale to exactly 0.6, which is not above 0.6, so they use the
			// index 1 value. Node collisions start at 1.0 and use the index 2 value until the
			// decay drops the scale below 0.6.
			if (oscillationCollisionScale > .6f)
				floatingAngleChangeDegrees = angleChangeInitialData[2]; // Fully bubble hugging at most extreme oscillation
			else
				floatingAngleChangeDegrees = angleChangeInitialData[1]; // Collision oscillating at lower oscillations
		}

		// The angle is measured from the +Y axis (x and y are swapped). This matches the sin for x
		// and cos for y below, and the result is always a unit vector whatever the input length.
		float currentAngle = (float) Math.atan2(direction.x, direction.y);
		float speedScale = owner().speed() / ((BubbleNode)owner()).targetSpeed();
		
	    // calculate how long we should wait between turns
		angleChangeTime += timestep;
		if (forceRecalculateAngleChange || angleChangeTime > recalculateAngleChangeDuration) {
			// Get the new random value of the angle change
			angleOffsetRadiansPerSecond = (float) (Math.toRadians(floatingAngleChangeDegrees) * timestep);
			// Change rotation direction with a random
			if (randomNumberGenerator.nextInt(100) >= 50) {
				angleOffsetRadiansPerSecond = -angleOffsetRadiansPerSecond;
			}
			// Faster bubbles pick a new turn sooner. For example, a 2 s setting with speed at
			// twice the target gives 1 s. If floatingAngleChangeTime is never set, this stays 0,
			// and a new random turn is drawn on every update.
			recalculateAngleChangeDuration = recalculateAngleChangeInitialDuration / speedScale; // This is the initial  angle change duration / specific nodes scale ETC
			angleChangeTime = 0.0f;
			forceRecalculateAngleChange = false;
		}

		// The final angle
		float targetAngle = currentAngle + (angleOffsetRadiansPerSecond * speedScale);
		
		float targetDirectionX = FloatMath.sin(targetAngle);
		float targetDirectionY = FloatMath.cos(targetAngle);
		
		return new PointF(targetDirectionX, targetDirectionY);
	}

	private void onEdgeCollision() {
	    // Instigate Elastic Oscillation
	    oscillationCollisionScale = 0.6f;
	    oscillationCollisionScaleDuration = 0.5f; // Seconds
	    oscillationCollisionScaleTime = oscillationCollisionScaleDuration;

	    counter = 0.0f;
	    lerp = 0.5f;
	}

	/**
	 * Takes in the direction of a bubble this state is attached to and changes it upon touching another oscillating bubble
	 * @param collidedNode 
	 */
	private PointF onNodeCollision(SceneNode collidedNode) {
		// Calculate collision vector
		float dX = owner().position().x - collidedNode.position().x; 
		float dY = owner().position().y - collidedNode.position().y;
		float len = dX * dX + dY * dY;
		len = FloatMath.sqrt(len);
		float x = dX / len;
		float y = dY / len;

        // New direction
        float glanceFactor = 0.5f;
        // Blends the direction halfway toward the collision normal; the result is not
        // re-normalised. For example, (1,0) with a normal of (0,1) gives (0.5,0.5).
        float newX = owner().direction().x + ((x - owner().direction().x) * glanceFactor);
        float newY = owner().direction().y + ((y - owner().direction().y) * glanceFactor);
        PointF direction = new PointF(newX, newY);

        // Change direction of other oscillating bubble to be reflection of our collision vector

        newX = collidedNode.direction().x + (((-x) - collidedNode.direction().x) * glanceFactor);
        newY = collidedNode.direction().y + (((-y) - collidedNode.direction().y) * glanceFactor);

        // The other bubble is only changed if it allows collision changes. This state turns that
        // on in enter and off in exit.
        if (collidedNode.allowCollisionChanges()) collidedNode.setDirection(new PointF(newX, newY));

        // Adjust speeds
        float nodespeed = Math.abs(owner().speed() - collidedNode.speed()) * 0.5f;

        float newspeed = collidedNode.speed() + nodespeed;
        if (collidedNode.allowCollisionChanges()) collidedNode.setSpeed(Math.min(newspeed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
        newspeed = owner().speed() - nodespeed;
        if (newspeed > BubbleNode.BUBBLE_SPEED_LIMIT_MAX)
            newspeed = BubbleNode.BUBBLE_SPEED_LIMIT_MAX;
        else if (newspeed < ((BubbleNode)owner()).targetSpeed())
            newspeed = ((BubbleNode)owner()).targetSpeed();
        owner().setSpeed(newspeed);

        // Instigate Elastic Oscillation
        oscillationCollisionScale = 1.0f;
        oscillationCollisionScaleDuration = BUBBLE_EXPAND_DURATION; // Seconds
        oscillationCollisionScaleTime = oscillationCollisionScaleDuration;

		lerp = 0.5f;

		// Instigate Icon Spring
		initialIconSpringDuration = ICON_SPRING_DEFAULT_TIME;
		currentIconSpringDuration = initialIconSpringDuration;

		collisionVector = new PointF(x, y);
		lastSceneNodeCollidedWith = collidedNode;
		
		return direction;
	}


    private void oscillateBubble(double timestep, double nominalTimestepFactor) {
        // Oscillate scale of bubble -- We are fully expanded if we're in expand mode & now ready to start transition
        float scale_x, scale_y;
        // Collision wobble takes priority over expand, which takes priority over the idle wobble.
        if (oscillationCollisionScaleTime > 0.0f) {
            float frequency = oscillationCollisionData[0];
            float amplitude = oscillationCollisionData[1] * oscillationCollisionScale;

            // collision param
            float angle = (float)Math.toRadians(counter);
            // Can go negative, so a collision wobble shrinks the bubble below its original scale.
            scale_y = scale_x = FloatMath.sin(angle * frequency) * amplitude;

            // Fraction of the collision wobble already elapsed, from 0 to 1. Past the halfway
            // threshold the amplitude is multiplied down on every frame, so the decay compounds
            // per frame. For example, with a duration of 0.75 s and 0.3 s left, the fraction is
            // 0.6 and the scale is multiplied by 0.9.
            float timeDiffPercent = 1.0f - (oscillationCollisionScaleTime / oscillationCollisionScaleDuration);
            if (timeDiffPercent > TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD) {
                // We only want collisions affecting the bubble to be able to occur until this threshold is reached (otherwise chain reaction collisions could cause all oscillating bubbles to remain in a collision oscillation state)
                // Reduce oscillationCollisionScale by dividing it with a time based factor
                float scaleReduction = (1.0f - (timeDiffPercent - TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD));
                oscillationCollisionScale *= scaleReduction;
            }

            oscillationCollisionScaleTime -= timestep;
            // Once the wobble ends, the last collided node is forgotten. Only then can the same
            // node trigger a collision again; while the wobble runs, the check in update skips it.
            if (oscillationCollisionScaleTime < 0.0f) {
                oscillationCollisionScale = 0.0f;
                oscillationCollisionScaleTime = 0.0f;
                oscillationCollisionScaleDuration = 0.0f;
                counter = 0.0f;
                lerp = 0.1f; //reset lerp

                lastSceneNodeCollidedWith = null;
            }
        } else if (expandDuration > 0.0f) {
            // Grows from 0 to BUBBLE_EXPAND_SCALE as the remaining time reaches 0, then requests
            // the pop.
            scale_x = (1.0f-(expandCurrentDuration / expandDuration)) * BUBBLE_EXPAND_SCALE;
            scale_y = (1.0f-(expandCurrentDuration / expandDuration)) * BUBBLE_EXPAND_SCALE;

            expandCurrentDuration -= timestep;
            if (expandCurrentDuration <= 0.0f) {
                expandCurrentDuration = 0;

                nextState = "pop";
            }
        } else {
            float angle = (float)Math.toRadians(counter);
            // abs keeps the idle wobble at or above the original scale, adding 0 up to the
            // amplitude.
            scale_x = (Math.abs(FloatMath.sin(angle*oscillationDataX[0])) * oscillationDataX[1]);
            scale_y = (Math.abs(FloatMath.cos(angle*oscillationDataY[0])) * oscillationDataY[1]);
        }

        // Counter advances by the nominal timestep factor, not seconds, and is read as degrees
        // above.
        counter += nominalTimestepFactor;

        // Modify scale
        PointF scale = new PointF(originalScale.x + (scale_x / scaleCompensation), originalScale.y + (scale_y / scaleCompensation));

        PointF currentScale = owner().scale();

        // Lerp
        float new_x = currentScale.x + ((scale.x - currentScale.x) * (lerp));
        float new_y = currentScale.y + ((scale.y - currentScale.y) * (lerp));

        // Lerp grows 10% per frame until it reaches at least 0.9. Starting from 0.05, that takes
        // about 31 frames.
        if (lerp < 0.9f) {
            lerp *= 1.1f;
        }

        owner().setScale(new PointF(new_x, new_y));
    }
	
	private void updateIconSpringEffect(double timestep) {
		// Update value
		currentIconSpringDuration -= timestep;

		// Calculate scale
		float newScale = FloatMath.sin(currentIconSpringDuration * 20) * 3;

		// Linear damping. For example, halfway through a 1.5 s spring, the offset is halved.
		float timeDampen = currentIconSpringDuration / initialIconSpringDuration;

		float x = collisionVector.x * newScale * timeDampen;
		float y = collisionVector.y * newScale * timeDampen;

		// Update position
		if (owner() instanceof BubbleNode) {
			((BubbleNode)owner()).setIconOffset(new PointF(x, y));
		}

		// On the last frame the offset is first set from a negative time, then reset to zero.
		if (currentIconSpringDuration < 0.0f) {
			// Re-set icon position
			if (owner() instanceof BubbleNode) {
				((BubbleNode)owner()).setIconOffset(new PointF(0.0f, 0.0f));
			}
			currentIconSpringDuration = 0;
		}
	}

	public void setOriginalScale(PointF originalScale) {
		this.originalScale = originalScale;
	}

    /**
     * Sets the inverted Y axis flag.
     * @param invertedYAxis
     */
    public void setInvertedYAxis(boolean invertedYAxis) {
        this.invertedYAxis = invertedYAxis;
    }

    /**
     * Sets the inverted X axis flag.
     * @param invertedXAxis
     */
    public void setInvertedXAxis(boolean invertedXAxis) {
        this.invertedXAxis = invertedXAxis;
    }

	/**
	 * Floating state specific broadcast receiver.
	 */
	private class BubbleNodeStateFloatingBroadcastReceiver extends BroadcastReceiver {
		private WeakReference<BubbleNodeStateFloating> owner = new WeakReference<>(null);
        private Context context;

		public BubbleNodeStateFloatingBroadcastReceiver(BubbleNodeStateFloating owner, Context context) {
			this.owner = new WeakReference<>(owner);
            this.context = context;

			// Add intents that we're interested in.
			LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("dismissoffers"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionBegin"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionEnd"));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("dismissoffers")) {
				BubbleNodeStateFloating object = owner.get();
				if (object != null)
					object.dismissOffer(intent);
            } else if (action.equals("offerActivationTransactionBegin")) {
                BubbleNodeStateFloating object = owner.get();
                if (object != null)
                    object.offerActivationTransactionBegin(intent);
            } else if (action.equals("offerActivationTransactionEnd")) {
                BubbleNodeStateFloating object = owner.get();
                if (object != null)
                    object.offerActivationTransactionEnd(intent);
            }
		}

		public void shutdown() {
			// Un-register listeners.
			LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
		}
	}
}
