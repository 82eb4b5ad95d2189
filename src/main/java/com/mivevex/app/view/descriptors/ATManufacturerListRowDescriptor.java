/*
 * List row for manufacturers that adds a manufacturer image, looked up by id once and cached
 * beside the inherited title and indicator.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;

import com.dorvotec.app.R;

public class ATManufacturerListRowDescriptor extends ATListRowDescriptor{
	ImageView manufacturerImage = null;
	
	public ATManufacturerListRowDescriptor(View row) {
		super(row);

    }
	
	public ImageView getManufacturerImage (){
		if (manufacturerImage == null){
	    	manufacturerImage = (ImageView)mRow.findViewById(R.id.manufacturer_image);
	    }
	    return manufacturerImage;
    }
}
