/*
 * Resolves the image and title of a product teaser view; each is looked up by id on the first call
 * and reused after. The title shares the row_title id with the list rows.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATMoreProductDescriptor extends ATDescriptorBase{
	private ImageView img = null;
	private TextView title = null;
	
	public ATMoreProductDescriptor(View row) {
		super(row);
    }


	public ImageView getImage (){
		if (img == null){
	    	img = (ImageView)mRow.findViewById(R.id.image);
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
