/*
 * A TextView whose draw paints the whole view five times onto the same canvas at the same
 * position; each constructor passes its arguments straight to TextView.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView
{
	public OutlineTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public OutlineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OutlineTextView(Context context)
	{
		super(context);
	}

	@Override
	public void draw(Canvas canvas)
	{
		//implement OUTLINE FUNCTIONALITY - draw the text several times over itself
		for(int i=0; i<5; i++)
		{
			// Each pass repeats the background and the text with no offset or paint change, so
			// partly transparent pixels darken with each pass.
			super.draw(canvas);
		}
	}
}
