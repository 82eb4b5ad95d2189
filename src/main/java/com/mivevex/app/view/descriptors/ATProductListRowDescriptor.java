/*
 * List row for products that adds a product image, resolved by id once and cached beside the
 * inherited title and indicator.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;

import com.dorvotec.app.R;

public class ATProductListRowDescriptor extends ATListRowDescriptor{
	ImageView productImage = null;
	
	public ATProductListRowDescriptor(View row) {
		super(row);

    }
	
	public ImageView getProductImage (){
		if (productImage == null){
	    	productImage = (ImageView)mRow.findViewById(R.id.product_image);
	    }
	    return productImage;
    }
}
