package com.mivevex.app.component;

/**
 * Implemented by views that can force loading of their visible images.
 * 
 */
public interface IForcedImageLoader {
	/**
	 * Called from DDCallLater once its delay has passed.
	 */
	public void forceLoadingOfVisibleImages();
}
