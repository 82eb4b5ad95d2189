/*
 * Declares a type that reports a title string through getTitle.
 */
package com.mivevex.app.core.parser;

public interface IATRequestParser {
    public String getTitle();
}
