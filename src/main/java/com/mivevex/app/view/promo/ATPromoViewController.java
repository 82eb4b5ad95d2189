/*
 * An Activity that shows a full-screen promo image and closes itself when the image is tapped.
 * onCreate marks the promo as shown in the shared Model, inflates the layout into an
 * ATPromoDescriptor, loads the image and starts a DDCallLater timer with the skin's promo time.
 * hidePromo, which IPromoTimer requires, also finishes the activity. onStart and onResume register
 * this activity as the controller's current one, and onResume reloads the image. onPause hands
 * image clearing to DDCallLater.
 */
package com.mivevex.app.view.promo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IPromoTimer;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.model.Model;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATPromoDescriptor;
import com.dorvotec.app.R;

/**
 * 
 * Promo Setter Class
 * 
 *
 */

public class ATPromoViewController extends Activity implements IPromoTimer, IATView{
	private Controller			controller		= Controller.getInstance();
	private Skin				skin			= Skin.getInstance();
	private ATPromoDescriptor	descriptor;
	protected LayoutInflater	mInflater;
	/**
	 * Drops the holder's background resource and the image's drawable. It needs descriptor, so it
	 * only works after onCreate has built it.
	 */
	public void clearAllImages()
	{
	    descriptor.getSubviewHolder().setBackgroundResource(0);
	    descriptor.getImage().setBackgroundDrawable(null);
	}
	public void setAllImages()
	{
	    ImageView img = descriptor.getImage();
	    // The bitmap arrives through the handler. When it is null the image keeps its current
	    // drawable; otherwise the skin resizes it before it is set.
	    skin.getPromoImage(this, new SmartImageLoaderHandler(){
                public void run(){
                    if(bitmap != null) img.setBackgroundDrawable(skin.resizeBitmap(bitmap));
                }
            });
	    // A tap closes the promo before the timer runs out.
	    descriptor.getImage().setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {
	            finish();
	        }
	    });
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		controller.currentActivity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		controller.currentActivity = this;
		// This reloads the image after onPause scheduled clearing. On first launch it repeats the
		// request already made in onCreate.
		setAllImages();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Clearing is passed to DDCallLater with a delay of 1000 rather than done at once.
		delayedCall.clearImages(this, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Recorded in the shared model first, before any layout work.
		Model.getInstance().hasShownPromo = true;
		
		mInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		controller.calculateColumnWidth();
		
		// This local variable shadows the field assigned above, and both come from the same system
		// service.
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.view_promo, null);
		setContentView(layout);
		
		descriptor = new ATPromoDescriptor(layout);
		setAllImages();
		// The skin decides the delay passed to DDCallLater for this activity.
		int promoTime = skin.getPromotime();
		DDCallLater delayedCall = new DDCallLater();
        delayedCall.callLater(this, promoTime);
	}
	public void hidePromo() {
		finish();
		
	}
}
