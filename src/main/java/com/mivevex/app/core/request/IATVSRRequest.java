package com.mivevex.app.core.request;

/**
 * Vsr request
 * 
 *
 */
public interface IATVSRRequest {
	/**
	 * Stop thread
	 */
	public void stopThread();
}
