package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

public interface BubbleNode
{
	// Bubble speed constants
	public static final float BUBBLE_SPEED_LIMIT_MAX = 1000.0f;

	/**
	 * This bubble should activate the associated offer in response to this message.
	 */
	public abstract void activateOffer( Intent message );

	/**
	 * This bubble should close the associated offer in response to this message.
	 */
	public abstract void closeOffer( Intent message );

	/**
	 * This bubble should remove itself in response to this message.
	 */
	public abstract void removeNode( Intent message );

	/**
	 * The specified offer has been released from the offering queue in response to this message.
	 */
	public abstract void offerReleased( Intent message );

	/**
	 * Set the scale factor applied to any icons.
	 */
	public abstract void setIconScale( float scale );

	/**
	 * Set the offset for the icon relative to the base position.
	 */
	public abstract void setIconOffset( PointF offset );

	/**
	 * Return the scale factor applied to any icons.
	 */
	public abstract float iconScaleFactor();

	/**
	 * Return the target speed of this bubble.
	 */
	public abstract float targetSpeed();
}
