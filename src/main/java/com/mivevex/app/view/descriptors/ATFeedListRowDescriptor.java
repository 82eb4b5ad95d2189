/*
 * Row descriptor for a feed list that adds a feed image, resolved and cached like the inherited
 * title and indicator.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;

import com.dorvotec.app.R;

public class ATFeedListRowDescriptor extends ATListRowDescriptor{
	ImageView feedImage = null;	
	
	public ATFeedListRowDescriptor(View row) {
		super(row);

    }
	
	public ImageView getFeedImage (){
		if (feedImage == null){
	    	feedImage = (ImageView)mRow.findViewById(R.id.feed_image);
	    }
	    return feedImage;
    }

}
