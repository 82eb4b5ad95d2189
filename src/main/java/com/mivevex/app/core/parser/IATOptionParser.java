/*
 * Declares a parser that exposes its parsed rows as a list.
 */
package com.mivevex.app.core.parser;

import java.util.List;

public interface IATOptionParser {

    public List<?> getDataProvider();

}
