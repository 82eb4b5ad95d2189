/*
 * Resolves a titled list screen's title bar and title text and caches each; several list
 * descriptors extend it.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATListWithTitleDescriptor extends ATDescriptorBase{
	RelativeLayout titleBar = null;
	TextView title = null;
	

	public ATListWithTitleDescriptor(View row) {
		super(row);

    }

	public RelativeLayout getTitleBar (){
		if (titleBar == null){
	    	titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
	    }
	    return titleBar;
    }
	
	
	public TextView getTitle (){
		if (title == null){
	    	// The title is the first child of the title bar, so getTitleBar must find the bar or
	    	// this throws.
	    	title = (TextView)getTitleBar().getChildAt(0);
	    }
	    return title;
    }
}
