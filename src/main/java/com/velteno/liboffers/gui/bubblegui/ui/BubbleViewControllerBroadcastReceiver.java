/*
 * Listens on the app's local broadcast bus for three offer actions and forwards each to a bubble
 * view controller that it holds only weakly, so registration never keeps the controller alive. The
 * receiver registers itself as soon as it is constructed, and shutdown() removes it. An
 * "offerreleased" broadcast becomes offerReleased(intent), while "activateoffer" and "closeoffer"
 * both become offerRemoved(intent).
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/** WeakReferencing BroadcastReceiver for
  responding to state changes for the BubbleNodes
@hide
 */

public class BubbleViewControllerBroadcastReceiver extends BroadcastReceiver {

    private WeakReference<BubbleViewController> owner = new WeakReference<BubbleViewController>(null);

    /**
     * Kept so that shutdown() unregisters from the same LocalBroadcastManager instance used for
     * registration.
     */
    private Context context;

    public BubbleViewControllerBroadcastReceiver(BubbleViewController bubbleViewController, Context context) {
        owner = new WeakReference<BubbleViewController>(bubbleViewController);
        this.context = context;
        // Each filter carries one action, and the three registrations go to the same receiver, so
        // onReceive tells them apart by action string.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerreleased"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("offerreleased")) {
            // If the controller has been garbage collected, the broadcast is dropped without
            // effect.
            BubbleViewController controller = owner.get();
            if (controller != null) {
                controller.offerReleased(intent);
            }
        }
        else if (action.equals("activateoffer")) {
            BubbleViewController controller = owner.get();
            if (controller != null) {
                controller.offerRemoved(intent);
            }
        }
        else if (action.equals("closeoffer")) {
            BubbleViewController controller = owner.get();
            if (controller != null) {
                controller.offerRemoved(intent);
            }
        }
    }

    /**
     * A single unregister call removes this receiver for all three filters registered in the
     * constructor.
     */
    public void shutdown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
