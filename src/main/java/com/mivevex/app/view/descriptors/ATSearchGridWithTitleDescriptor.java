package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dorvotec.app.R;

/**
 * Grid layout with title and search box view descriptor
 */
public class ATSearchGridWithTitleDescriptor extends ATGridWithTitleDescriptor 
{
	/**
	 * These fields are public, so callers can read or set them directly; setting one to null makes
	 * the getter look it up again.
	 */
	public EditText editor		= null;
	public ImageButton button	= null;
	
	/**
	 * Construct descriptor.
	 * 
	 * @param view The row view.
	 */
	public ATSearchGridWithTitleDescriptor(View view) 
	{
		super(view);
	}

	/**
	 * Get the EditText view
	 */
	public EditText getTextInput()
	{
		// Looked up from the row root on the first call and cached.
		if( null == editor )
			editor = (EditText)mRow.findViewById(R.id.searchbar);
		return editor;
	}
	
	/**
	 * Get the button view
	 */
	public ImageButton getButton()
	{
		// Casts to ImageButton, so the searchbutton view must be an ImageButton.
		if( null == button )
			button = (ImageButton)mRow.findViewById(R.id.searchbutton);
		return button;
	}
}
