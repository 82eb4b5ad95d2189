/*
 * Stops the shared content server after each test class that extends it.
 */
package com.mivevex.app;

import org.junit.AfterClass;

public abstract class AppTestBase {

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer();
	}
}
