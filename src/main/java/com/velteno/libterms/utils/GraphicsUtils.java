/*
 * Builds a three-state button background from one drawable resource and sets a view's background.
 * Each state gets its own copy of the resource, and the states are added in the order
 * StateListDrawable needs to choose between them.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public final class GraphicsUtils
{
	private GraphicsUtils()
	{
	}

	/**
	 * Makes a button background from a drawable resource: the drawable itself, darkened while pressed, faded while disabled.
	 */
	public static StateListDrawable createStateListDrawableForButtonUsingResource(Context context, int resourceId)
	{
		Drawable normal = context.getResources().getDrawable(resourceId);
		// mutate() gives this copy its own state, so the grey filter and, below, the alpha change
		// do not reach the normal drawable, which comes from the same resource.
		Drawable pressed = context.getResources().getDrawable(resourceId).mutate();
		pressed.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		Drawable disabled = context.getResources().getDrawable(resourceId).mutate();
		disabled.setAlpha(50);

		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the empty set, which matches
		// every state, has to come last; added earlier, it would hide the pressed and disabled
		// looks.
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		states.addState(new int[] {}, normal);
		return states;
	}

	public static void setBackground(View view, Drawable background)
	{
		view.setBackground(background);
	}
}
