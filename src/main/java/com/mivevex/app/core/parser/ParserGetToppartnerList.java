package com.mivevex.app.core.parser;

/**
 * Same parsing as the manufacturer list parser.
 */
public class ParserGetToppartnerList extends ParserGetManufacturerList {

}
