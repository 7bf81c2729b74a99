/*
 * Routes four local broadcast actions to a BubbleNode. The constructor registers this receiver
 * once for each action with LocalBroadcastManager, onReceive passes each matching intent to the
 * owner's handler of the same name, and shutdown unregisters it. The owner is held weakly, so
 * broadcasts arriving after it is collected are dropped.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class BubbleNodeBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Weak, so the registered receiver does not keep its node from being collected.
	 */
	private WeakReference<BubbleNode> owner = new WeakReference<BubbleNode>( null );
	/**
	 * Kept so shutdown reaches the same LocalBroadcastManager instance used for registration.
	 */
	private Context context;

	public BubbleNodeBroadcastReceiver( BubbleNode owner, Context context )
	{
		this.owner = new WeakReference<BubbleNode>( owner );
		this.context = context;

		LocalBroadcastManager.getInstance( this.context ).registerReceiver( this, new IntentFilter( "activateoffer" ) );
		LocalBroadcastManager.getInstance( this.context ).registerReceiver( this, new IntentFilter( "closeoffer" ) );
		LocalBroadcastManager.getInstance( this.context ).registerReceiver( this, new IntentFilter( "removenode" ) );
		LocalBroadcastManager.getInstance( this.context ).registerReceiver( this, new IntentFilter( "offerreleased" ) );
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		if( owner == null )
		{
			return;
		}

		String action = intent.getAction();
		if( action.equals( "activateoffer" ) )
		{
			// get() returns null once the node has been collected, and the intent is then ignored.
			BubbleNode bubbleNodeOwner = this.owner.get();
			if( bubbleNodeOwner != null )
			{
				bubbleNodeOwner.activateOffer( intent );
			}
		}
		else if( action.equals( "closeoffer" ) )
		{
			BubbleNode bubbleNodeOwner = this.owner.get();
			if( bubbleNodeOwner != null )
			{
				bubbleNodeOwner.closeOffer( intent );
			}

		}
		else if( action.equals( "removenode" ) )
		{
			BubbleNode bubbleNodeOwner = this.owner.get();
			if( bubbleNodeOwner != null )
			{
				bubbleNodeOwner.removeNode( intent );
			}
		}
		else if( action.equals( "offerreleased" ) )
		{
			BubbleNode bubbleNodeOwner = this.owner.get();
			if( bubbleNodeOwner != null )
			{
				bubbleNodeOwner.offerReleased( intent );
			}
		}
	}

	public void shutdown()
	{
		// Removes all four registrations in one call.
		LocalBroadcastManager.getInstance( context ).unregisterReceiver( this );
	}

}
