package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvotec.app.R;

/**
 * Descriptior which includes a scroll view.
 * 
 */
public class ATScrollDescriptor extends ATDescriptorBase 
{
	/**
	 * Views are resolved on first access and cached.
	 */
	RelativeLayout titleBar = null;
	TextView title			= null;
	ScrollView scrollview		= null;
	
	/**
	 * Construct descriptor.
	 * 
	 * @param view The row view.
	 */
	public ATScrollDescriptor(View view) {
		super(view);
	}

	/**
	 * Get the title bar view.
	 */
	public RelativeLayout getTitleBar() 
	{
		if( null == titleBar )
			titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
		return titleBar;
	}
	
	/**
	 * Get the title view.
	 */
	public TextView getTitle() 
	{
		// Relies on the title being child 0 of the title bar; reordering the layout yields a
		// ClassCastException or the wrong view.
		if( null == title )
			title = (TextView)getTitleBar().getChildAt(0);
		return title;
	}
	
	/**
	 * Get the scrollview.
	 */
	public ScrollView getScrollview()
	{
		// Searches from the row root, so the scrollview need not sit inside the title bar.
		if( null == scrollview )
			scrollview = (ScrollView)mRow.findViewById(R.id.scrollview);
		return scrollview;		
	}
}
