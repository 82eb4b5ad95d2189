/*
 * Exposes the footer image of a list footer row, looked up by id once and cached in a private
 * field.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;

import com.dorvotec.app.R;

public class ATListFooterDescriptor extends ATDescriptorBase{
	private ImageView img = null;
	public ATListFooterDescriptor(View row) {
		super(row);
    }


	public ImageView getImage (){
		if (img == null){
	    	img = (ImageView)mRow.findViewById(R.id.footer);
	    }
	    return img;
    }
}
