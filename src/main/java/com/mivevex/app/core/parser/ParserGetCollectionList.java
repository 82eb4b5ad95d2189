/*
 * Behaves exactly like ParserGetProductList and adds no members.
 */
package com.mivevex.app.core.parser;

public class ParserGetCollectionList extends ParserGetProductList {
	
}
