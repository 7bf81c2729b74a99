/*
 * A message dialog with one accept button, built from a layout and view IDs that are looked up by
 * name in the given package's resources. The layout is inflated in the constructor, so setMessage
 * and setPositiveButton can find their views before the dialog is shown. onCreate then applies
 * TermsUIConfig colours and backgrounds to the accept button, the message label and the root view.
 * Only config fields that are non-null override the layout's defaults.
 */
package com.velteno.libterms.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.utils.GraphicsUtils;

public class InfoDialog extends Dialog
{
	private final TermsUIConfig uiConfig;
	private final String packageName;
	
	public InfoDialog(Context context, int theme, TermsUIConfig uiConfig, String packageName)
	{
		super(context, theme);
		
		this.uiConfig = uiConfig;
		this.packageName = packageName;
		
		// getIdentifier returns 0 for a missing name, so "info_dialog" and the velteno_ IDs must
		// exist under exactly these names in packageName.
		View dialogView = View.inflate(context, context.getResources().getIdentifier("info_dialog", "layout", packageName), null);
		setContentView(dialogView);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		applyTheme();
	}
	
	public void applyTheme()
	{
		//make the window itself transparent
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		Button acceptButton = (Button) findViewById(getContext().getResources().getIdentifier("velteno_dialogAcceptButton", "id", packageName));

		if(uiConfig.acceptButtonTextColor != null)
		{
			acceptButton.setTextColor(uiConfig.acceptButtonTextColor);
		}
		
		// The image is a resource ID, and GraphicsUtils wraps it in a StateListDrawable before it
		// is set as the button background.
		if(uiConfig.acceptButtonBackgroundImage != null)
		{
			StateListDrawable accept = GraphicsUtils.createStateListDrawableForButtonUsingResource(getContext(), uiConfig.acceptButtonBackgroundImage);
			GraphicsUtils.setBackground(acceptButton, accept);
		}

		if(uiConfig.labelColor != null)
		{
			TextView labelText = (TextView) findViewById(getContext().getResources().getIdentifier("velteno_dialogMessage", "id", packageName));
			labelText.setTextColor(uiConfig.labelColor);
		}
		
		// The background image goes on the root view, because the window background has been made
		// transparent.
		if(uiConfig.activityBackgroundImage != null)
		{
			View rootLayout = findViewById(getContext().getResources().getIdentifier("velteno_dialog", "id", packageName));
			rootLayout.setBackgroundResource(uiConfig.activityBackgroundImage);
		}
	}
	
	public void setMessage(CharSequence message)
	{
		TextView messageText = (TextView) findViewById(getContext().getResources().getIdentifier("velteno_dialogMessage", "id", packageName));
		messageText.setText(message);
	}
	
	/**
	 * Makes the accept button visible with the given label. Its click handler only dismisses the
	 * dialog and notifies no caller.
	 */
	public void setPositiveButton(String text)
	{
		Button positiveButton = (Button) findViewById(getContext().getResources().getIdentifier("velteno_dialogAcceptButton", "id", packageName));
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(text);

		//handles the callbacks for the button
		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
}
