/*
 * Exposes a list header row's image, found under the claim id on the first call and cached
 * afterwards.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;

import com.dorvotec.app.R;

public class ATListHeaderDescriptor extends ATDescriptorBase{
	private ImageView img = null;
	public ATListHeaderDescriptor(View row) {
		super(row);
    }


	public ImageView getImage (){
		if (img == null){
	    	img = (ImageView)mRow.findViewById(R.id.claim);
	    }
	    return img;
    }
}
