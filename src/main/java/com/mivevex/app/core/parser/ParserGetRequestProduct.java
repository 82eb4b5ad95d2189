package com.mivevex.app.core.parser;

/**
 * Product request
 * 
 *
 */
public class ParserGetRequestProduct extends ParserGetRequestBase {}
