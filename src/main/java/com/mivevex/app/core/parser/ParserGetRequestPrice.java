package com.mivevex.app.core.parser;

/**
 * Price request
 * 
 *
 */
public class ParserGetRequestPrice extends ParserGetRequestBase {}
