/*
 * Holds the root view that every descriptor searches, and lazily resolves the views that all
 * layouts share: the subview holder, the bottom border and the error text.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATDescriptorBase {
	public View mRow = null;
	private RelativeLayout holder = null;
	public View border = null;
	public TextView errorText = null;
	

	public ATDescriptorBase(View row) {
		 mRow = row;

    }

	public RelativeLayout getSubviewHolder(){
		// findViewById yields null when the id is absent, so the field stays null and the lookup
		// repeats on every call.
		if (holder == null){
	    	holder = (RelativeLayout)mRow.findViewById(R.id.subview_holder);
	    }
	    return holder;
    }
	
	public View getBorder (){
		if (border == null){
	    	border = mRow.findViewById(R.id.bottom_border);
	    }
	    return border;
    }

	
	public TextView getErrorText(){
		if (errorText == null){
	    	errorText = (TextView)mRow.findViewById(R.id.error);
	    }
	    return errorText;
    }
	

}
