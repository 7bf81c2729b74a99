/*
 * Button that draws itself five times per pass while enabled and once while disabled.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class OutlineButtonView extends Button
{
	public OutlineButtonView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public OutlineButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OutlineButtonView(Context context)
	{
		super(context);
	}

	@Override
	public void draw(Canvas canvas)
	{
		//implement OUTLINE FUNCTIONALITY - draw the view several times over itself
		if(this.isEnabled())
		{
			// Each pass composites over the last, so semi-transparent pixels like anti-aliased
			// text edges thicken while opaque ones stay unchanged.
			for(int i=0; i<5; i++)
			{
				super.draw(canvas);
			}
		}
		else
		{
			super.draw(canvas);
		}
	}
}
