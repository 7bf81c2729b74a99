/*
 * Calls a weakly held delegate's doUpdate at a fixed frame rate on a background java.util.Timer
 * thread. The constructor starts updating at once, startUpdating stops any running timer before
 * making a new one, and shutdown or stopUpdating cancels it.
 */
package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateProxy {

	private static String						LOG_TAG					= "UpdateProxy";
	private static boolean 						ENABLE_PROXY_LOGGING 	= false;
	
	/**
	 * Held weakly, so ticks stop reaching the delegate once it is collected, even while the timer
	 * keeps running.
	 */
	private WeakReference<UpdateProxyDelegate>	delegate				= new WeakReference<UpdateProxyDelegate>(null);
	private OffersUpdateMethod					offersUpdateMethod;
	private Timer								timer					= null;
	private Thread								thread					= null;
	private double								updateInterval;

	public UpdateProxy(final UpdateProxyDelegate inDelegate, final OffersUpdateMethod inUpdateMethod, final OffersFrameInterval inFrameInterval) {
		delegate = new WeakReference<UpdateProxyDelegate>(inDelegate);
		offersUpdateMethod = inUpdateMethod;

		startUpdating(inFrameInterval);
	}

	public void shutdown() {
		stopUpdating();
	}

	void createStandardTimer(final OffersFrameInterval frameInterval) {
		OffersLog.d(LOG_TAG, "createStandardTimer: " + frameInterval, ENABLE_PROXY_LOGGING);
		
		// Interval in seconds: one sixtieth of a second per frame
		double interval = 0.01666666666666666666 * frameInterval.getValue();

		// For example, a frame-interval value of 2 gives about 0.0333 seconds, and the schedule
		// call truncates 33.33 milliseconds to a 33 millisecond period.
		updateInterval = interval;

		// Setup timer
		timer = new Timer("offersgui");

		TimerTask task;
		task = new TimerTask() {
			@Override
			public void run() {
				update();
			}
		};

		// The first update fires immediately and later runs use fixed-delay scheduling; a value
		// giving a zero period makes Timer.schedule throw IllegalArgumentException.
		timer.schedule(task, 0l, (long) (interval * 1000));
	}

	public void destroyStandardTimer() {
		OffersLog.d(LOG_TAG, "destroyStandardTimer", ENABLE_PROXY_LOGGING);
				
		if (timer == null) {
			return;
		}
		// A cancelled Timer cannot be scheduled again, hence the reset to null so the next start
		// builds a fresh one.
		timer.cancel();
		timer = null;
	}

	public void createThread(final OffersFrameInterval frameInterval) {
	}

	public void destroyThread() {
	}

	public void startUpdating(final OffersFrameInterval frameInterval) {

		OffersLog.d(LOG_TAG, "startUpdating: " + frameInterval, ENABLE_PROXY_LOGGING);
		
		if (timer != null || thread != null) {
			stopUpdating();
		}

		switch (offersUpdateMethod) {
			case TIMER:
				createStandardTimer(frameInterval);
				break;
		}

	}

	public void stopUpdating() {

		OffersLog.d(LOG_TAG, "stopUpdating", ENABLE_PROXY_LOGGING);

		switch (offersUpdateMethod) {

			case TIMER:
				destroyStandardTimer();
				break;
		}
	}

	// Forwards the update to the delegate, if it is still alive
	public void update() {
		UpdateProxyDelegate de = delegate.get();

		if (de != null) {
			// Runs on the timer thread, not on the thread that created this proxy.
			de.doUpdate();
		}
	}

	public void threadUpdate() {
	}

	public OffersUpdateMethod updateMethod() {
		return offersUpdateMethod;
	}

	public void setUpdateMethod(final OffersUpdateMethod method) {
		// stop what the old method runs before it is forgotten
		stopUpdating();
		// Changing the method does not restart updates; startUpdating must be called again
		// afterwards.
		offersUpdateMethod = method;
	}
}
