/*
 * Indexes wiki text the same way as the plain-text handler, except that markup characters are
 * replaced by spaces before the analyzed "text" field is added. The encoding is set to UTF-8 at
 * construction.
 */
package com.oblavel.codebeamer.search.handler.types.text;

import com.oblavel.codebeamer.search.handler.DocumentHandlerException;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * WikiTextHandler: indexes wiki text with the wiki markup characters replaced by spaces.
 */
public class WikiTextHandler extends PlainTextHandler {

	/**
	 * The two arrays are paired by index for replaceEach, so they must keep the same length. "__"
	 * matches only a double underscore, so a single underscore stays.
	 */
	private static final String[] wikiMarkups = new String[] { "[", "]", "{", "}", "(", ")", "|", "*", "__", "!", "#" };
	private static final String[] replacements = new String[] { " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };

	public WikiTextHandler() {
		setEncoding("UTF-8");
	}

	@Override
	public Document getDocument(InputStream inData) throws DocumentHandlerException {
		try {
			String body = Common.readFileToString(inData, getEncoding());
			if (body == null || body.length() == 0) {
				return null;
			}

			Document doc = new Document();
			doc.add(new Field("text", stripWikiMarkup(body), Field.Store.NO, Field.Index.ANALYZED));

			return doc;
		} catch (IOException e) {
			throw new DocumentHandlerException(e);
		}
	}

	private String stripWikiMarkup(String inBody) {
        // For example, "[[Page|x]]" becomes "  Page x  ".
        return StringUtils.replaceEach(inBody, wikiMarkups, replacements);
    }

}
