/*
 * Keeps named State objects and at most one current state, forwarding frame updates, touches and
 * gestures to that state alone. setState runs exit on the old state before enter on the new one,
 * and updateState lets the current state choose its successor by returning a name. States
 * therefore have to be added with addState before setState or an update result can reach them.
 */
package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

public class StateMachine implements TouchEvents, GestureEvents {

	private HashMap<String, State>	states	= new HashMap<String, State>(2);
	private String					currentState;

	public void addState(final State inState, final String inIdentifier) {
		if (inState != null && inIdentifier != null && inIdentifier.length() > 0) {
			// A second add under the same identifier replaces the earlier state, and if that
			// identifier is current the new object becomes current without its enter being called.
			states.put(inIdentifier, inState);
		}

	}

	public void removeStateWithId(final String inIdentifier) {
		states.remove(inIdentifier);

		// Forgetting the current identifier keeps later calls from looking up a state that is
		// gone, so the removed state is not exited.
		if (currentState != null && inIdentifier.compareTo(currentState) == 0) {
			currentState = null;
		}
	}

	public void removeAllStates() {
		states.clear();
		currentState = null;
	}

	public void setState(final String inNewState) {
		State state = states.get(inNewState);

		// An unknown identifier leaves the machine unchanged; a known one that is already current
		// is exited and then entered again.
		if (state != null) {
			if (currentState != null) {
				State currentStateObj = states.get(currentState);

				currentStateObj.exit();
			}

			state.enter();
			currentState = inNewState;
		}
	}

	public void updateState(final double inTheta, final double inThetaMultiplier) {
		if (currentState != null) {
			State state = states.get(currentState);
			String newState = state.update(inTheta, inThetaMultiplier);

			// A null result keeps the current state.
			if (newState != null) {
				setState(newState);
			}
		}
	}

	public void shutdown() {
		// With no current state this looks up a null key, which addState never stores, so nothing
		// is exited.
		State state = states.get(currentState);

		if (state != null) {
			state.exit();
		}

		currentState = null;
	}

	@Override
	public void gestureRecognized(final GestureRecognizer gesture) {
		State state = states.get(currentState);

		if (state != null) {
			if (state instanceof GestureEvents) {
				GestureEvents gestObj = (GestureEvents) state;

				gestObj.gestureRecognized(gesture);
			}
		}

	}

	@Override
	public void touchesBegan(final MotionEvent event, final View view) {
		State state = states.get(currentState);

		if (state != null) {
			if (state instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) state;

				touchObj.touchesBegan(event, view);
			}
		}
	}

	@Override
	public void touchesMoved(final MotionEvent event, final View view) {
		State state = states.get(currentState);

		if (state != null) {
			if (state instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) state;

				touchObj.touchesMoved(event, view);
			}
		}
	}

	@Override
	public void touchesCancelled(final MotionEvent event, final View view) {
		State state = states.get(currentState);

		if (state != null) {
			if (state instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) state;

				touchObj.touchesCancelled(event, view);
			}
		}
	}

	@Override
	public void touchesEnded(final MotionEvent event, final View view) {
		State state = states.get(currentState);

		if (state != null) {
			if (state instanceof TouchEvents) {
				TouchEvents touchObj = (TouchEvents) state;

				touchObj.touchesEnded(event, view);
			}
		}
	}

}
