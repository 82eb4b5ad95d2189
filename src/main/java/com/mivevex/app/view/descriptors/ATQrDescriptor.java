package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

/**
 * Represents the QR code layout for use from the QR scan activity.
 * 
 */
public class ATQrDescriptor extends ATDescriptorBase 
{
	/**
	 * Title bar and title are found lazily and cached after the first successful lookup.
	 */
	RelativeLayout titleBar = null;
	TextView title			= null;
	
	/**
	 * Create QR descriptor. 
	 * 
	 * @param view Root view of the QR layout.
	 */
	public ATQrDescriptor(View view) {
		super(view);
	}

	/**
	 * Get the title bar layout
	 * 
	 * @return Title bar layout.
	 */
	public RelativeLayout getTitleBar() 
	{
		if( null == titleBar )
			titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
		return titleBar;
	}
	
	/**
	 * Get the title view
	 * 
	 * @return The title view.
	 */
	public TextView getTitle() 
	{
		// Takes the first child of the title bar instead of an id, so the title TextView must stay
		// at index 0; adding a view ahead of it breaks the cast.
		if( null == title )
			title = (TextView)getTitleBar().getChildAt(0);
		return title;
	}
}
