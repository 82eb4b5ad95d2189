/*
 * Declares the single step that fills a parser from a response string.
 */
package com.mivevex.app.core.parser;

public interface IATParser {

	public void parse(String jsonResult);
}
