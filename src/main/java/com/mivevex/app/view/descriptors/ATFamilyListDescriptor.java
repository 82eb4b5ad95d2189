/*
 * Resolves the views of a list screen that has a family header, a project panel, a bottom bar and
 * a list, on top of the title bar it inherits. Lookups are lazy and cached per field. Header parts
 * are searched inside the family header rather than the whole row, so those getters call
 * getFamilyHeader first. The header's second description sits one level deeper, inside the
 * header's scroll view.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATFamilyListDescriptor extends ATListWithTitleDescriptor{
	RelativeLayout familyHeader = null;
	TableLayout bottomBar = null;
	ImageView headerImage = null;
	TextView headerTitle = null;
	TextView headerDescription = null;
	TextView headerDescription2 = null;
	ImageView indicator = null;
	/**
	 * Hides the base class field of the same name, so getBorder here and the base field refer to
	 * different views.
	 */
	View border = null;
	ScrollView scrollView = null;
	RelativeLayout projectView = null;
	TextView projectTitle = null;
	ImageView projectImage = null;
	ListView list = null;

	public ATFamilyListDescriptor(View row) {
		super(row);

    }

	public ListView getList (){
		if (list == null){
	    	// Uses the platform's list id, the one ListActivity and ListFragment expect.
	    	list = (ListView)mRow.findViewById(android.R.id.list);
	    }
	    return list;
    }	
	public RelativeLayout getProjectView (){
		if (projectView == null){
	    	projectView = (RelativeLayout)mRow.findViewById(R.id.project_view);
	    }
	    return projectView ;
    }
	
	public ImageView getProjectImage (){
		if (projectImage == null){
	    	// Searches only within the project panel; if the panel is missing, this throws a
	    	// NullPointerException.
	    	projectImage = (ImageView)getProjectView().findViewById(R.id.project_image);
	    }
	    return projectImage;
    }
	public TextView getProjectTitle (){
		if (projectTitle == null){
	    	projectTitle= (TextView)getProjectView().findViewById(R.id.project_title);
	    }
	    return projectTitle;
    }
	public RelativeLayout getFamilyHeader (){
		if (familyHeader == null){
	    	familyHeader = (RelativeLayout)mRow.findViewById(R.id.family_header);
	    }
	    return familyHeader;
    }
	
	public TableLayout getBottomBar (){
		if (bottomBar == null){
	    	bottomBar = (TableLayout)mRow.findViewById(R.id.bottom_bar);
	    }
	    return bottomBar;
    }
	public ImageView getHeaderImage (){
		if (headerImage == null){
	    	headerImage = (ImageView)getFamilyHeader().findViewById(R.id.header_image);
	    }
	    return headerImage;
    }
	
	public ImageView getIndicator (){
		if (indicator == null){
	    	indicator = (ImageView)getFamilyHeader().findViewById(R.id.indicator);
	    }
	    return indicator;
    }
	public TextView getHeaderTitle (){
		if (headerTitle== null){
	    	headerTitle = (TextView)getFamilyHeader().findViewById(R.id.header_title);
	    }
	    return headerTitle;
    }
	public TextView getHeaderDescription (){
		if (headerDescription== null){
	    	headerDescription = (TextView)getFamilyHeader().findViewById(R.id.header_description);
	    }
	    return headerDescription;
    }

	public TextView getHeaderDescription2 (){
		if (headerDescription2 == null){
	    	// Follows the chain family header, then scroll view, then this text; a null at any
	    	// level throws.
	    	headerDescription2 = (TextView)getScrollView().findViewById(R.id.header_description2);
	    }
	    return headerDescription2;
    }

	public ScrollView getScrollView (){
		if (scrollView== null){
	    	scrollView = (ScrollView)getFamilyHeader().findViewById(R.id.scroller2);
	    }
	    return scrollView;
    }
	

	public View getBorder (){
		if (border == null){
	    	// Looks up the header border instead of the base bottom border, and caches it in this
	    	// class's own field.
	    	border = mRow.findViewById(R.id.header_border);
	    }
	    return border;
    }
}
