/*
 * Routes touch input on an OpenGL view to whichever scene node a touch lands on. On each
 * ACTION_DOWN, onInterceptTouchEvent asks shouldProcessEvent to hit-test the Scenegraph singleton
 * and remember the hit node, and the later actions of that touch are intercepted while the node is
 * still held. onTouchEvent feeds every event to a GestureDetector, whose scroll and single-tap
 * callbacks reach the node as pan and tap recognizers, and then passes the raw action to the
 * node's TouchEvents methods. Ending or cancelling the touch forgets the node, and a touch that
 * hits no node while the background layer is enabled and active sends a dismiss broadcast instead.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import static com.velteno.liboffers.gui.interaction.InputDebug.ENABLE_INPUT_LOGGING;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

/**
 * OpenGL view that routes touches and gestures to the scene node being interacted with.
 */
public class BubbleViewOpenGLImpl extends OpenGLView implements BubbleView, OnGestureListener {

	private static final String 	LOG_TAG = "BubbleView";
	/**
	 * Created in initialise with this view as listener, and turns raw events into the onScroll and
	 * onSingleTapUp calls below.
	 */
	private GestureDetector 		gestureDetector;	
    /**
     * The node that owns the current touch, held weakly so this view does not keep a removed node
     * alive; a collected node reads as null, which every dispatch treats as no node being touched.
     */
    private WeakReference<SceneNode> nodeHit = new WeakReference<SceneNode>(null);

	public BubbleViewOpenGLImpl(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public BubbleViewOpenGLImpl(final Context context) {
		super(context);
	}

	@Override
	protected void initialise() {
		super.initialise();

		gestureDetector = new GestureDetector(getContext(), this);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		int action = event.getAction();

		boolean retValue = false;

		// Only a new touch is hit-tested; for every later action the answer is just whether a node
		// still owns the touch, so a drag that began on a bubble keeps being taken by this view.
		if (action == MotionEvent.ACTION_DOWN) {
			retValue = shouldProcessEvent(event);
		} else if (getCurrentNodeHit() != null) {
			retValue = true;
		}

		OffersLog.d(LOG_TAG, "onInterceptTouchEvent: " + retValue, ENABLE_INPUT_LOGGING);

		return retValue;

	}

	private boolean shouldProcessEvent(final MotionEvent event) {
		OffersLog.d(LOG_TAG, "shouldProcessEvent: " + event, ENABLE_INPUT_LOGGING);

		boolean retValue = false;

		PointF point = new PointF(event.getX(), event.getY());

		Scenegraph scenegraph = Scenegraph.getInstance();

		// The point is in this view's own coordinates, as getX and getY give them.
		SceneNode node = scenegraph.pointCollision(point);

		if (node != null) {
			SceneNode currentNodeHit = getCurrentNodeHit();
            
            if (currentNodeHit == null) {
                nodeHit = new WeakReference<SceneNode>(node);
            }
			else if (currentNodeHit != node) {
				
				// When a different node is hit but the point still lies inside the node already
				// held, the held node keeps the touch, so where two bubbles overlap a new press
				// inside the held one does not switch ownership.
				boolean touchingPreviousNode = currentNodeHit.hitTest(point);
				
				if ( !touchingPreviousNode ) {
                    nodeHit = new WeakReference<SceneNode>(node);
				}
			}
			
			// Returning true from interception takes the rest of the gesture away from child
			// views.
			retValue = true;
		} else if (backgroundLayerEnabled && backgroundLayerActive) {
			//If the background layer is active and no node is hit then send an event to indicate this
			Intent intent = new Intent("dismissoffers");
			// The intent reaches only receivers registered with LocalBroadcastManager in this
			// process, and the touch is still claimed.
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			retValue = true;
		}

		return retValue;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		OffersLog.d(LOG_TAG, "onTouchEvent: " + event, ENABLE_INPUT_LOGGING);

		// The detector sees every event, even with no node held, and runs synchronously, so on
		// ACTION_UP onSingleTapUp reaches the node before touchesEnded below clears nodeHit; the
		// detector's return value is ignored.
		gestureDetector.onTouchEvent(event);

		boolean retValue = false;
		SceneNode currentNodeHit = getCurrentNodeHit();

		// nodeHit is set only by shouldProcessEvent during interception of ACTION_DOWN, so this
		// branch covers touches that began on empty space or whose node was collected.
		if (currentNodeHit == null) {
			if (backgroundLayerEnabled && backgroundLayerActive) {
				//No nodes being interacted with but the background is active, so the event is consumed
				retValue = true;
				OffersLog.d(LOG_TAG, "onTouchEvent - no nodes being interacted with but background active", ENABLE_INPUT_LOGGING);
			} else {
				//No nodes being interacted with and the background is inactive, so the event is not consumed
				retValue = false;
				OffersLog.d(LOG_TAG, "no nodes being interacted with and background inactive");
			}
		} else {
			//A node is being interacted with, so process the event and consume it
			retValue = true;
			int action = event.getAction();

			OffersLog.d(LOG_TAG, "processing action: " + action, ENABLE_INPUT_LOGGING);

			// getAction keeps the pointer index bits, so multi-touch actions such as a second
			// finger going down match no case and are consumed without dispatch.
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					touchesBegan(event);
					break;
				case MotionEvent.ACTION_UP:
					touchesEnded(event);
					break;
				case MotionEvent.ACTION_MOVE:
					touchesMoved(event);
					break;
				case MotionEvent.ACTION_CANCEL:
					touchesCancelled(event);
					break;
			}
		}

		return retValue;
	}

	private void touchesBegan(final MotionEvent event) {
		OffersLog.d(LOG_TAG, "touchesBegan: " + event.toString(), ENABLE_INPUT_LOGGING);

		SceneNode currentNodeHit = getCurrentNodeHit();

		if (currentNodeHit != null) {
			if (currentNodeHit instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) currentNodeHit;
				touchObj.touchesBegan(event, this);
			}
		}
	}

	private void touchesMoved(final MotionEvent event) {
		OffersLog.d(LOG_TAG, "touchesMoved: " + event.toString(), ENABLE_INPUT_LOGGING);

		SceneNode currentNodeHit = getCurrentNodeHit();

		if (currentNodeHit != null) {
			if (currentNodeHit instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) currentNodeHit;
				touchObj.touchesMoved(event, this);
			}
		}
	}

	private void touchesCancelled(final MotionEvent event) {
		OffersLog.d(LOG_TAG, "touchesCancelled: " + event.toString(), ENABLE_INPUT_LOGGING);

		SceneNode currentNodeHit = getCurrentNodeHit();

		if (currentNodeHit != null) {

			if (currentNodeHit instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) currentNodeHit;
				touchObj.touchesCancelled(event, this);
			}

            // Clearing ownership makes the next ACTION_DOWN hit-test afresh and stops interception
            // of further actions until then.
            nodeHit = new WeakReference<SceneNode>(null);
		}
	}

	private void touchesEnded(final MotionEvent event) {
		OffersLog.d(LOG_TAG, "touchesEnded: " + event.toString(), ENABLE_INPUT_LOGGING);

		SceneNode currentNodeHit = getCurrentNodeHit();

		if (currentNodeHit != null) {

			if (currentNodeHit instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) currentNodeHit;
				touchObj.touchesEnded(event, this);
			}

            // A finished touch releases its node in the same way as a cancelled one.
            nodeHit = new WeakReference<SceneNode>(null);
		}
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		OffersLog.d(LOG_TAG, "onDown: " + e.toString(), ENABLE_INPUT_LOGGING);

		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		OffersLog.d(LOG_TAG, "onFling: " + e1.toString() + e2.toString(), ENABLE_INPUT_LOGGING);

		SceneNode currentNodeHit = getCurrentNodeHit();

		if (currentNodeHit != null) {
			if (currentNodeHit instanceof GestureEvents) {
			}
		}

		return true;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
		OffersLog.d(LOG_TAG, "onLongPress: " + e.toString(), ENABLE_INPUT_LOGGING);

	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		OffersLog.d(LOG_TAG, "onScroll: " + e1.toString() + e2.toString(), ENABLE_INPUT_LOGGING);

		SceneNode currentNodeHit = getCurrentNodeHit();

		if (currentNodeHit != null) {
			if (currentNodeHit instanceof GestureEvents) {
				GestureEvents gestureObj = (GestureEvents) currentNodeHit;

				// e1 is the down event that began the scroll and e2 the current move, while
				// distanceX and distanceY are the movement since the previous onScroll, measured
				// as old position minus new.
				PanGestureRecognizer ges = new PanGestureRecognizer(e1, e2, distanceX, distanceY);

				gestureObj.gestureRecognized(ges);
			}
		}

		return true;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
		OffersLog.d(LOG_TAG, "onShowPress: " + e.toString(), ENABLE_INPUT_LOGGING);
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		OffersLog.d(LOG_TAG, "onSingleTapUp: " + e.toString(), ENABLE_INPUT_LOGGING);

		SceneNode currentNodeHit = getCurrentNodeHit();

		if (currentNodeHit != null) {
			if (currentNodeHit instanceof GestureEvents) {
				GestureEvents gestureObj = (GestureEvents) currentNodeHit;

				// Only nodes implementing GestureEvents get the tap; touch-only nodes see it just
				// as touchesBegan and touchesEnded.
				TapGestureRecognizer ges = new TapGestureRecognizer(e);

				gestureObj.gestureRecognized(ges);
			}
		}

		return true;
	}
    
    private SceneNode getCurrentNodeHit() {
        // Returns null both when nothing is held and when the held node has been
        // garbage-collected.
        return nodeHit.get();
    }
}
