/*
 * A text view with clickable links: each constructor installs LinkMovementMethod, and setText
 * renders any text containing "<a" as HTML so that anchors become tappable spans.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HyperlinkTextView extends OutlineTextView
{
	public HyperlinkTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public HyperlinkTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public HyperlinkTextView(Context context)
	{
		super(context);
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		//if any of the provided text contains a link then treat is as HTML and do a Spannable format
		if(text != null && text.toString().contains("<a"))
		{
			super.setText(Html.fromHtml(text.toString()), TextView.BufferType.NORMAL);
		}
		else
		{
			super.setText(text, TextView.BufferType.NORMAL);
		}
	}
}
