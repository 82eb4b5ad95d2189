package com.mivevex.app.core.parser;

/**
 * Behaves exactly like ParserGetProductList and adds no members.
 */
public class ParserGetFamilyList extends ParserGetProductList 
{

}
