/*
 * Extends the titled grid with a bottom toolbar, a table layout that is looked up once by id and
 * then kept.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.TableLayout;

import com.dorvotec.app.R;

public class ATGridWithTitleAndToolbarDescriptor extends ATGridWithTitleDescriptor {
	TableLayout bottomBar = null;
	
	public ATGridWithTitleAndToolbarDescriptor(View row) {
		super(row);
	}

	public TableLayout getBottomBar (){
		if (bottomBar == null){
	    	bottomBar = (TableLayout)mRow.findViewById(R.id.bottom_bar);
	    }
	    return bottomBar;
    }

}
