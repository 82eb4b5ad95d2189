/*
 * Resolves a form layout's title bar, title text and scrollable content, caching each after the
 * first lookup.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATFormDescriptor extends ATDescriptorBase{
	RelativeLayout titleBar = null;
	TextView title = null;
	ScrollView scrollView = null;

	public ATFormDescriptor(View row) {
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
	    	// The title is the first child of the title bar, so reordering that bar's children
	    	// changes what this returns or makes the cast fail.
	    	title = (TextView)getTitleBar().getChildAt(0);
	    }
	    return title;
    }
	
	public ScrollView getScrollView (){
		if (scrollView == null){
	    	scrollView = (ScrollView)mRow.findViewById(R.id.content);
	    }
	    return scrollView;
    }

}
