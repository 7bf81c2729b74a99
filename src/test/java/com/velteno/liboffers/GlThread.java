package com.velteno.liboffers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;

/**
 * Plays the part of the offers view's GL thread, which cannot run under Robolectric (it has no EGL):
 * runs the events queued on the GLSurfaceView and calls its renderer, on the test's thread, with the
 * main looper run between frames. Robolectric's GLES20 draws nothing.
 */
public final class GlThread {

	private final Activity activity;

	public GlThread(Activity activity) {
		this.activity = activity;
	}

	/** The bubble view controller the offers GUI put into the Activity's content, or null. */
	public BubbleViewControllerOpenGLImpl viewController() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof BubbleViewControllerOpenGLImpl) {
				return (BubbleViewControllerOpenGLImpl) content.getChildAt(i);
			}
		}
		return null;
	}

	/** The surface is created: the view gets its bounds (EGL's context check aside) and its controller is told. */
	public void createSurface() {
		RectF screen = DeviceUtils.screenbounds(activity);
		int width = (int) screen.width();
		int height = (int) screen.height();
		OpenGLView view = viewController().getOpenGLView();
		// GLSurfaceView's own thread, waiting for a surface that never comes, still takes queued events:
		// it is stopped, so that the events run here, in step with the frames
		Thread viewThread = ReflectionHelpers.getField(view, "mGLThread");
		// If the thread has already ended, it is not asked to exit again.
		if (viewThread.isAlive()) {
			ReflectionHelpers.callInstanceMethod(viewThread, "requestExitAndWait");
		}
		// The renderer is called on the test's thread, because GLSurfaceView's own thread would
		// never get a surface.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		ReflectionHelpers.setField(view, "bounds", new Rect(0, 0, width, height));
		viewController().onSurfaceChanged(null, width, height);
	}

	/** Draws frames for the given time. */
	public void drawFrames(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The loop also stops once the view controller has left the content, as after
		// deactivateUI, so the frames end with the UI.
		while (System.currentTimeMillis() < end && viewController() != null) {
			OpenGLView view = viewController().getOpenGLView();
			// Queued events run before each frame, as they would on the GL thread, so state they
			// set is seen by the draw.
			runQueuedEvents(view);
			GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
			// With no renderer, a pass still runs the queued events and the looper.
			if (renderer != null) {
				renderer.onDrawFrame(null);
			}
			// The main looper gets 15 ms between frames, which also spaces the frames out in real
			// time.
			Looping.settle(15);
		}
	}

	/** Draws frames until the condition holds. */
	public void drawFramesUntil(String what, Callable<Boolean> condition) throws Exception {
		// The limit is 30 s, three times that of Looping.until, because each check follows a 100
		// ms run of frames; a condition already true draws nothing.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out drawing frames until " + what);
			}
			drawFrames(100);
		}
	}

	/** Whether the bubble floats, free to be tapped. */
	public static boolean isFloating(BubbleNodeOpenGLImpl bubble) {
		Object stateMachine = ReflectionHelpers.getField(bubble, "stateMachine");
		// The bubble counts as floating only while its state machine's current state equals the
		// string "floating".
		return "floating".equals(ReflectionHelpers.getField(stateMachine, "currentState"));
	}

	/**
	 * Each event is taken under the GLSurfaceView's thread-manager lock but run outside it, so an
	 * event may queue more; those run too, until the queue is empty.
	 */
	private static void runQueuedEvents(GLSurfaceView view) {
		Object glThread = ReflectionHelpers.getField(view, "mGLThread");
		Object manager = ReflectionHelpers.getStaticField(GLSurfaceView.class, "sGLThreadManager");
		List<Runnable> queue = ReflectionHelpers.getField(glThread, "mEventQueue");
		while (true) {
			Runnable event;
			synchronized (manager) {
				if (queue.isEmpty()) {
					return;
				}
				event = queue.remove(0);
			}
			event.run();
		}
	}

	/** The bubble nodes in the scenegraph. */
	public static List<BubbleNodeOpenGLImpl> bubbles() {
		List<BubbleNodeOpenGLImpl> bubbles = new ArrayList<BubbleNodeOpenGLImpl>();
		// This reads the scenegraph singleton's node list as it is at the call; the returned list
		// is new, so callers may keep or filter it.
		List<SceneNode> nodes = ReflectionHelpers.getField(Scenegraph.getInstance(), "nodes");
		for (SceneNode node : nodes) {
			if (node instanceof BubbleNodeOpenGLImpl) {
				bubbles.add((BubbleNodeOpenGLImpl) node);
			}
		}
		return bubbles;
	}

	/** Touches the view where the bubble is (the scene's y axis points up, the view's down) and lets go. */
	public void tap(BubbleNodeOpenGLImpl bubble) {
		// Example: on a screen 800 high, a bubble at scene y 100 is touched at view y 700.
		tap(bubble.position().x, DeviceUtils.screenbounds(activity).height() - bubble.position().y);
	}

	/** Touches the view at the point and lets go. */
	public void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share a down time; the up is stamped 50 ms later, a short tap.
		viewController().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		viewController().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
