/*
 * Builds a home screen from a background image with transparent buttons laid over it. render reads
 * the phone item list from the skin's home configuration, then loads the home image
 * asynchronously. The callback scales the image to fit the texture limit, stretches it to the
 * screen width and places one button per item on a 320-unit-wide grid. Tapping a button navigates
 * to that item's template. render runs on create, on every resume through setAllImages and on
 * configuration changes, rebuilding the content each time; onStop releases the bitmaps tracked in
 * imageViews.
 */
package com.mivevex.app.view.home;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES10;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATHomeVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATHomeViewController extends Activity implements IATView {
public RelativeLayout content;
private ScrollView scrollView;
/**
 * Hotspot items from the skin's phone list, rebuilt on each render and read by the image callback.
 */
public ArrayList<ATHomeVO> dataProvider;

protected Boolean activityIsTab = false;
protected Model model = Model.getInstance(); 

private Controller controller = Controller.getInstance();
private Skin skin = Skin.getInstance();

protected String link = "";
protected String template = "";

/**
 * Holds every ImageView added by the image callback, so clearAllImages can drop their bitmaps and
 * backgrounds; it is reset to an empty list after clearing.
 */
public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();


public void clearAllImages() {
    for (ImageView img : this.imageViews) {
        img.setImageBitmap(null);
        img.setBackgroundDrawable(null);
    }
    this.imageViews = new ArrayList<ImageView>();
}

/**
 * Restoring the images means a full re-render, which also rebuilds the buttons.
 */
public void setAllImages() {
	this.render();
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
    controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName() + " onResume");
    // Re-renders on resume because onStop cleared the image views.
    this.setAllImages();
}


@Override 
protected void onDestroy() {
    super.onDestroy();
    
    this.destroyContent();
}

@Override 
protected void onStop() {
    super.onStop(); 
    this.clearAllImages();
}

@Override
protected void onPause() {
	super.onPause();
   	DDCallLater delayedCall = new DDCallLater();
    // Also defers image clearing through DDCallLater with an argument of 1000, in addition to the
    // clear in onStop.
    delayedCall.clearImages(this, 1000);
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT,  RelativeLayout.LayoutParams.FILL_PARENT);
    
    // The ScrollView stays as the fixed root, and render replaces its single child each time.
    scrollView = new ScrollView(this);
    scrollView.setLayoutParams(lp);
    
    setContentView(scrollView);  

    render();   
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-renders so the background width and button positions follow the new screen size.
    render();    
}


public void render() {
	// Clears first because a ScrollView accepts only one child, so the old content must go before
	// a new RelativeLayout is added.
	scrollView.removeAllViews();

    content = new RelativeLayout(this);
      
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
  
    content.setLayoutParams(lp);
    scrollView.addView(content);
    
    JSONObject configuration = skin.getHomeConfiguration();
 
    this.dataProvider = new ArrayList<ATHomeVO>();
	// A missing configuration leaves no buttons. Items for which valueObjectFromJSON returns null
	// are skipped, and a JSON error ends the loop but keeps the items read before it.
	if (configuration != null) { 
		try {
			JSONArray currentItems = configuration.getJSONArray("phone");			
			for (int i = 0; i < currentItems.length(); i++) {
				ATHomeVO vo = ATHomeVO.valueObjectFromJSON((JSONObject)currentItems.get(i));
				if (vo != null) {
					dataProvider.add(vo);
				}
			}
			
			
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}    
    
    
    
    // Buttons are added only inside this callback and only when a bitmap arrives; without one the
    // content stays empty.
    skin.getHomeImage(this, new SmartImageLoaderHandler() {
        public void run() {
            if (bitmap != null) {
                int originBitmapWidth = bitmap.getWidth();
                int originBitmapHeight = bitmap.getHeight();
                
       	 
       	 	 	Display display = getWindowManager().getDefaultDisplay(); 
       	 	 	int width = display.getWidth();  // deprecated
       	 	 	int height = display.getHeight();  // deprecated
       	 	 	    	 	 	
       	 	 	
          	 	// Caps the bitmap at the GL maximum texture size; when the query yields 0, the cap
          	 	// falls back to the larger display side, at most 2048.
          	 	int maximum_bitmap_size;
                int[] maxSize = new int[1];
        	 	GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        	 	maximum_bitmap_size = maxSize[0];
        	 	if (maximum_bitmap_size == 0) {
        	 		int maxDisplayDimension = Math.max(width, height);
        	 		maximum_bitmap_size = Math.min(2048, maxDisplayDimension);
        	 	}
       	 	 	                        	
        	 	
        	 	// Width and then height are scaled down with the aspect ratio kept, e.g. 4000x3000
        	 	// with a cap of 2048 gives scale 0.512 and 2048x1536, which then passes the height
        	 	// check.
        	 	if (bitmap.getWidth() > maximum_bitmap_size)
        	 	{        	 	    
        	 	    double scale = (maximum_bitmap_size * 1.0)/(bitmap.getWidth());
        	 	        	 	    
        	 	    int w = (int) Math.round(bitmap.getWidth() * scale);
        	 	    int h = (int) Math.round(bitmap.getHeight() * scale);
        	 	    
          	 	    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        	 	}
        	 	        	 	
        	 	if (bitmap.getHeight() > maximum_bitmap_size)
        	 	{        	 	    
        	 		double scale = (maximum_bitmap_size * 1.0)/(bitmap.getHeight());
        	 	        	 	    
        	 	    int w = (int) Math.round(bitmap.getWidth() * scale);
        	 	    int h = (int) Math.round(bitmap.getHeight() * scale);
        	 	    
          	 	    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        	 	}	          	 	
                
                
                // Layout size uses the original bitmap size, so scaling for the texture cap does
                // not change the on-screen height; e.g. 640x960 on a 1080-wide screen gives factor
                // 1.6875 and a height of 1620.
                float factor = width / (float)originBitmapWidth;
                float bgHeight = originBitmapHeight * factor;                
                    
                ImageView bgImage = new ImageView(ATHomeViewController.this);
                bgImage.setImageBitmap(bitmap);
                      
                ATHomeViewController.this.imageViews.add(bgImage);
                
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, (int)bgHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    ;
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    ;            
                bgImage.setLayoutParams(lp);        
                bgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                content.addView(bgImage);
                
                // Item coordinates sit on a 320-wide grid: multiplying by originWidth/320 makes
                // factor equal to screen width/320, i.e. 1.6875 x 2 = 3.375 in the example, so x
                // 100 becomes a left margin of 337.
                factor = (float) (factor * (originBitmapWidth / 320.0));
                
                for (final ATHomeVO vo : dataProvider) {
                    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((int)(vo.width * factor), (int)(vo.height * factor));
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        ;
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        ;            
        
                    buttonParams.topMargin = (int) (vo.y * factor);
                    buttonParams.leftMargin = (int) (vo.x * factor);
                    
                    Button button = new Button(ATHomeViewController.this);
                    // Transparent background at alpha 0.55, so only the pressed highlight shows,
                    // and it is partly see-through.
                    button.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    button.setLayoutParams(buttonParams);
                    
                    button.setAlpha(0.55f); // 55% opaque                
                                
                    button.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {

                            // Down highlights with the skin's selection color, cancel clears it,
                            // and up clears it and navigates; returning false leaves the event to
                            // the button's own handling.
                            if(event.getAction() == MotionEvent.ACTION_UP) {
                                v.setBackgroundColor(Color.argb(0, 0, 0, 0));
                                ATHomeViewController.this.onButtonClick(vo);
                            }                        
                            else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                                v.setBackgroundColor(skin.getColorByKey(Skin.CELL_SELECTION_COLOR, Skin.CELL_SELECTION_COLOR_ALPHA));
                            }                        
                            else if (event.getAction() == MotionEvent.ACTION_CANCEL  ) {
                                v.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            }            

                            return false;
                        }    
                    });             
                    content.addView(button);
                }

            }
        }  
    });

 

}



/**
 * Forwards the item's template, link prefix and link to the controller for navigation.
 */
public void onButtonClick(ATHomeVO vo) {
	controller.navigateToTemplate(this, vo.template, vo.linkPrefix, vo.link);
}

private void destroyContent() {
    
}


}
