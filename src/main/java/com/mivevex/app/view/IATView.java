/*
 * Contract for screens that drop their images when hidden and restore them later.
 */
package com.mivevex.app.view;

public interface IATView {

	public void clearAllImages();
	
	public void setAllImages();
	
	
}
