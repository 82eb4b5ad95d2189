/*
 * Adds filter and clear buttons to a titled grid screen; each is found by id and cached in a
 * public field.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageButton;

import com.dorvotec.app.R;

public class ATGridWithTitleAndFilterDescriptor extends ATGridWithTitleDescriptor {
	public ImageButton filterButton;
	public ImageButton clearButton;
	
	public ATGridWithTitleAndFilterDescriptor(View row) {
		super(row);
	}

	public ImageButton getFilterButton (){
		if (filterButton == null){
	    	filterButton = (ImageButton)mRow.findViewById(R.id.filter_button);
	    }
	    return filterButton;
    }
	
	public ImageButton getClearButton (){
		if (clearButton == null){
	    	// The clear button uses the close_button id, the same id the search bar descriptor
	    	// uses.
	    	clearButton = (ImageButton)mRow.findViewById(R.id.close_button);
	    }
	    return clearButton;
    }

}
