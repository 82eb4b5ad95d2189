package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;

import com.dorvotec.app.R;

/**
 * Descriptor for a promo row holding a single image.
 */
public class ATPromoDescriptor extends ATDescriptorBase
{
	private ImageView img		= null;
	
	/**
	 * Construct descriptor.
	 * 
	 * @param view The row view.
	 */
	public ATPromoDescriptor(View view) {
		
		super(view);
	}
	
	/**
	 * Get the image view
	 */
	public ImageView getImage()
	{
		// Only the first non-null lookup is kept; later calls return that same view.
		if( null == img)
			img = (ImageView)mRow.findViewById(R.id.promoimage);
		return img;
	}
}
