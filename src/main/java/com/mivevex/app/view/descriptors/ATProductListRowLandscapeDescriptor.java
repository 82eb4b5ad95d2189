/*
 * Landscape variant of the product list row. It looks up the same product_image id, so the
 * landscape layout supplies its image under that id.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;

import com.dorvotec.app.R;

public class ATProductListRowLandscapeDescriptor extends ATListRowDescriptor{
	ImageView productImage = null;
	
	public ATProductListRowLandscapeDescriptor(View row) {
		super(row);

    }
	
	public ImageView getProductImage (){
		if (productImage == null){
	    	productImage = (ImageView)mRow.findViewById(R.id.product_image);
	    }
	    return productImage;
    }
}
