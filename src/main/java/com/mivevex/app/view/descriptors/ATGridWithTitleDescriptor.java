/*
 * Resolves a grid screen's grid, title bar and title text, caching each on first access; grid
 * subclasses add their own extras on top.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATGridWithTitleDescriptor extends ATDescriptorBase {
	RelativeLayout titleBar = null;
	TextView title = null;
	GridView grid = null;
	
	public ATGridWithTitleDescriptor(View row) {
		super(row);
	}

	public GridView getGrid (){
		if (grid == null){
	    	grid = (GridView)mRow.findViewById(R.id.android_gridview);
	    }
	    return grid;
    }
	
	public RelativeLayout getTitleBar (){
		if (titleBar == null){
	    	titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
	    }
	    return titleBar;
    }
	
	public TextView getTitle (){
		if (title == null){
	    	// Runs the title bar lookup first, then takes the first child by position rather than
	    	// by id.
	    	title = (TextView)getTitleBar().getChildAt(0);
	    }
	    return title;
    }

}
