/*
 * Resolves a product thumbnail's image, title and new flag; each is found by id in the row on the
 * first call and cached.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATProductThumbDescriptor extends ATDescriptorBase{
	private ImageView img = null;
	private TextView title = null;
	private ImageView new_flag = null;
	
	public ATProductThumbDescriptor(View row) {
		super(row);
    }


	public ImageView getImage (){
		if (img == null){
	    	img = (ImageView)mRow.findViewById(R.id.image);
	    }
	    return img;
    }

	public ImageView getNewFlag (){
		// If the new_flag id is missing, the field stays null and the lookup repeats on each call.
		if (new_flag == null){
	    	new_flag = (ImageView)mRow.findViewById(R.id.new_flag);
	    }
	    return new_flag;
    }
	
	public TextView getTitle(){
		if (title == null){
			title = (TextView)mRow.findViewById(R.id.row_title);
		}
		return title;
	}
}
