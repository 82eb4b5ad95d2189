/*
 * Base for list rows: resolves the row title and the indicator image lazily, and subclasses add
 * their own row images.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATListRowDescriptor extends ATDescriptorBase{
	private TextView title = null;
	private ImageView img = null;

	public ATListRowDescriptor(View row) {
		super(row);

    }

	public ImageView getIndicator (){
		// The indicator is cached in the field named img.
		if (img == null){
	    	img = (ImageView)mRow.findViewById(R.id.indicator);
	    }
	    return img;
    }
	
	public TextView getTitle(){
		if (title == null){
			title = (TextView)mRow.findViewById(R.id.row_title);
		}
		return title;
	}
}
