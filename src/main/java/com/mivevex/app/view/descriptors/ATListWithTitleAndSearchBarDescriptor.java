/*
 * Adds a search bar, its text input, a search button, a filter button and a clear button to a
 * titled list. All are found by id anywhere in the row, not only inside the search bar, and cached
 * in public fields on first request.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dorvotec.app.R;

public class ATListWithTitleAndSearchBarDescriptor extends ATListWithTitleDescriptor {
	/**
	 * Backs getTextInput. Because these fields are public, a view a caller assigns before the
	 * first getter call replaces the lookup, and the getters return it from then on.
	 */
	public EditText editor = null;
	public ImageButton button = null;
	public RelativeLayout searchBar = null;
	public ImageButton filterButton;
	public ImageButton clearButton;
	
	public ATListWithTitleAndSearchBarDescriptor(View row) {
		super(row);

    }

	public RelativeLayout getSearchBar (){
		if (searchBar == null){
	    	searchBar = (RelativeLayout)mRow.findViewById(R.id.searchbar);
	    }
	    return searchBar;
    }
	
	public EditText getTextInput (){
		if (editor == null){
	    	editor = (EditText)mRow.findViewById(R.id.searchinput);
	    }
	    return editor;
    }
	
	public ImageButton getButton (){
		if (button == null){
	    	button = (ImageButton)mRow.findViewById(R.id.searchbutton);
	    }
	    return button;
    }
	
	public ImageButton getFilterButton (){
		if (filterButton == null){
	    	filterButton = (ImageButton)mRow.findViewById(R.id.filter_button);
	    }
	    return filterButton;
    }
	
	public ImageButton getClearButton (){
		if (clearButton == null){
	    	clearButton = (ImageButton)mRow.findViewById(R.id.close_button);
	    }
	    return clearButton;
    }
}
