/*
 * Gives access to the views of a download screen: a title bar, two progress bars, a message, and
 * cancel and resume buttons. Each getter looks its view up by id in the row once and stores it in
 * a public field, so later calls skip the search.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

public class ATCacheDownloadDescriptor extends ATDescriptorBase{
	/**
	 * These fields are public, so a caller may set a view directly; a non-null field is returned
	 * as it is and never looked up again.
	 */
	public RelativeLayout titleBar;
	public ProgressBar progressBar;
	public ProgressBar indicator;
	public TextView message;
	public Button cancelButton;
	public Button resumeButton;

	public ATCacheDownloadDescriptor(View row) {
		super(row);
	}

	public RelativeLayout getTitleBar (){
		if (titleBar == null){
	    	titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
	    }
	    return titleBar;
	}
	
	public ProgressBar getProgressBar (){
		if (progressBar == null){
	    	progressBar = (ProgressBar)mRow.findViewById(R.id.progressbar);
	    }
	    return progressBar;
	}
	
	public ProgressBar getIndicator() {
		if (indicator == null){
			indicator = (ProgressBar)mRow.findViewById(R.id.indicator);
		}
		return indicator;
	}
	
	public TextView getMessage (){
		if (message == null){
	    	message = (TextView)mRow.findViewById(R.id.message);
	    }
	    return message;
	}
	
	public Button getCancelButton (){
		if (cancelButton == null){
	    	cancelButton = (Button)mRow.findViewById(R.id.cancelButton);
	    }
	    return cancelButton;
	}
	
	public Button getResumeButton (){
		if (resumeButton == null){
	    	resumeButton = (Button)mRow.findViewById(R.id.resumeButton);
	    }
	    return resumeButton;
	}
}
