/*
 * Uses ParserGetRequestBase unchanged: parses wording and meta and keeps the page title.
 */
package com.mivevex.app.core.parser;

public class ParserGetRequestLink extends ParserGetRequestBase {

}
