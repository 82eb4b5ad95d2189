/*
 * Wraps one inflated layout and hands out its title bar, title text, content area and background.
 * Each is looked up in the row on first request and then kept for later calls.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATBlankTitleDescriptor extends ATDescriptorBase{
	RelativeLayout titleBar = null;
	TextView title = null;
	RelativeLayout contentView = null;
	RelativeLayout bg = null;
	

	public ATBlankTitleDescriptor(View row) {
		super(row);

    }



	public RelativeLayout getTitleBar (){
		if (titleBar == null){
	    	titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
	    }
	    return titleBar;
    }

	public RelativeLayout getBG (){
		if (bg == null){
	    	bg = (RelativeLayout)mRow.findViewById(R.id.bg);
	    }
	    return bg;
    }
	
	/**
	 * Takes the first child of the title bar instead of looking up an id, so the title must stay
	 * the bar's first child; if the title bar is missing, this throws.
	 */
	public TextView getTitle (){
		if (title == null){
	    	title = (TextView)getTitleBar().getChildAt(0);
	    }
	    return title;
    }

	public RelativeLayout getContentView(){
		if (contentView == null){
	    	contentView = (RelativeLayout)mRow.findViewById(R.id.contentView);
	    }
	    return contentView;
    }
}
