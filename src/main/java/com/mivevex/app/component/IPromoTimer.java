package com.mivevex.app.component;

/**
 * This interface declares that the methods below need to be implemented. Used
 * for delayed method calls.
 */
public interface IPromoTimer {

	/**
	 * Called from DDCallLater once its delay has passed.
	 */
	public void hidePromo();
}
