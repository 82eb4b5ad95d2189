package com.mivevex.app.component;

import android.widget.ImageView;

/**
 * Class telling the gallery we need a bitmap by calling the passed imageview
 * and knowing which image the gallery currently displays. When the gallery
 * finishes a step, the currentPictureChanged is performed allowing to update
 * additional subviews such as indicators.
 * 
 */
public interface IDDImgLoadCallback {
	/**
	 * The implementation is expected to pass its bitmap to the gallery's setBitmapByIndex with the
	 * same index.
	 */
	public void getBitmapByIndex(int index, ImageView ivPic);
	/**
	 * Called after the first measure and after every finished swipe.
	 */
	public void currentPictureChanged(int currentIndex);
}
