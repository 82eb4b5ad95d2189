/*
 * Resolves the views of a product screen: a bottom bar, a title bar with its title, and an info
 * panel holding a button, title, description, border and scrolling text. Panel views are searched
 * inside the info panel, so each of those getters calls getInfoView first, and a missing panel
 * throws there. Each result is cached in a package-private field after the first lookup that finds
 * it.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATProductDescriptor extends ATDescriptorBase {
	TableLayout bottomBar = null;
	RelativeLayout titleBar = null;
	TextView title = null;
	RelativeLayout infoView = null;
	Button infoButton = null;
	TextView infoViewTitle = null;
	TextView infoViewDescription = null;
	TextView infoViewText = null;
	View infoViewBorder = null;
	ScrollView scroller = null;
	
	public ATProductDescriptor(View row) {
		super(row);
	}
	
	public TableLayout getBottomBar (){
		if (bottomBar == null){
	    	bottomBar = (TableLayout)mRow.findViewById(R.id.bottom_bar);
	    }
	    return bottomBar;
    }
	
	public RelativeLayout getTitleBar (){
		if (titleBar == null){
	    	titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
	    }
	    return titleBar;
    }
	
	public RelativeLayout getInfoView (){
		if (infoView == null){
	    	infoView = (RelativeLayout)mRow.findViewById(R.id.detail_view);
	    }
	    return infoView;
    }
	public ScrollView getScroller (){
		if (scroller == null){
	    	scroller = (ScrollView)getInfoView().findViewById(R.id.text_scroller);
	    }
	    return scroller;
    }
	
	public TextView getTitle (){
		if (title == null){
	    	// Unlike the other title descriptors, this one finds the title by the titlebar_title
	    	// id within the title bar, not by child position.
	    	title = (TextView)getTitleBar().findViewById(R.id.titlebar_title);
	    }
	    return title;
    }
	
	public Button getInfoButton (){
		if (infoButton== null){
	    	infoButton = (Button)getInfoView().findViewById(R.id.info_button);
	    }
	    return infoButton;
    }
	public TextView getInfoViewTitle (){
		if (infoViewTitle == null){
	    	infoViewTitle = (TextView)getInfoView().findViewById(R.id.infoview_title);
	    }
	    return infoViewTitle;
    }
	public TextView getInfoViewDescription (){
		if (infoViewDescription== null){
	    	infoViewDescription = (TextView)getInfoView().findViewById(R.id.infoview_description);
	    }
	    return infoViewDescription;
    }
	public View getInfoViewBorder (){
		if (infoViewBorder== null){
	    	// This border is the panel's top_border, a different view from the base class's bottom
	    	// border.
	    	infoViewBorder = getInfoView().findViewById(R.id.top_border);
	    }
	    return infoViewBorder;
    }
	
	public TextView getInfoViewText (){
		if (infoViewText== null){
	    	// Searches the text scroller again through the info panel instead of calling
	    	// getScroller, so this call does not fill the scroller field.
	    	infoViewText = (TextView)getInfoView().findViewById(R.id.text_scroller).findViewById(R.id.infoview_text);
	    }
	    return infoViewText;
    }
}
