/*
 * Reuses ParserGetNewsViewerHtml unchanged, so news feeds are parsed exactly like that response.
 */
package com.mivevex.app.core.parser;

public class ParserGetNewsFeed extends ParserGetNewsViewerHtml{

}
