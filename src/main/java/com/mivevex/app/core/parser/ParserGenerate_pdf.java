/*
 * Stores the response as pdfUrl. When it is longer than two characters, the first character and
 * the last two are dropped and every backslash is removed.
 */
package com.mivevex.app.core.parser;

public class ParserGenerate_pdf implements IATParser {

	public String pdfUrl;

	@Override
	public void parse(String jsonResult) {
        pdfUrl = jsonResult;
        if (pdfUrl.length()>2)
        {
            pdfUrl = pdfUrl.substring(1, pdfUrl.length()-1);
            pdfUrl = pdfUrl.substring(0, pdfUrl.length()-1);
            pdfUrl = pdfUrl.replace("\\", "");
        }
	}

}
