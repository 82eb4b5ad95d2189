package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotec.app.R;

/**
 * Image and title view descriptor 
 */
public class ATProjectThumbDescriptor extends ATDescriptorBase
{
	/**
	 * Both views are looked up lazily from the row view and kept for reuse.
	 */
	private ImageView img		= null;
	private TextView title		= null;
	
	/**
	 * Construct descriptor.
	 * 
	 * @param view The row view.
	 */
	public ATProjectThumbDescriptor(View view) {
		super(view);
	}
	
	/**
	 * Get the image view
	 */
	public ImageView getImage()
	{
		// A null result is not cached, so a missing image id is searched again on every call.
		if( null == img)
			img = (ImageView)mRow.findViewById(R.id.image);
		return img;
	}
	
	/**
	 * Get the text view
	 */
	public TextView getTitle()
	{
		if( null == title )
			title = (TextView)mRow.findViewById(R.id.row_title);
		return title;
	}
}
