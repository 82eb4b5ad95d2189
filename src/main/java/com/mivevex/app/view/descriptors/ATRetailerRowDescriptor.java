package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.TextView;

import com.dorvotec.app.R;

/**
 * Adds a text view to the list row descriptor.
 */
public class ATRetailerRowDescriptor extends ATListRowDescriptor
{
	private TextView text		= null;
	
	/**
	 * Construct descriptor.
	 * 
	 * @param view The row view.
	 */
	public ATRetailerRowDescriptor(View view) {
		
		super(view);
	}
	
	/**
	 * Get the text view
	 */
	public TextView getText()
	{
		// Searches the whole row view; the cached view is reused on later calls.
		if( null == text )
			text = (TextView)mRow.findViewById(R.id.row_text);
		return text;
	}
}
