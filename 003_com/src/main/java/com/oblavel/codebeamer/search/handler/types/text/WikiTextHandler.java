/*
 * Turns a text stream into a Lucene document with one unstored, analyzed "text" field. Before
 * indexing, every bracket, brace, parenthesis, pipe, asterisk, underscore, exclamation mark and
 * hash is replaced by a space.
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
 * Parses wiki documents stored as plain text. Wiki markup characters are simply
 * replaced by spaces before the text is indexed.
 */
public class WikiTextHandler extends PlainTextHandler {
	/**
	 * StringUtils.replaceEach pairs this array with replacements by index, so both must keep the
	 * same length: a new markup character needs a space at the same position.
	 */
	private static final String[] wikiMarkups = { "[", "]", "{", "}", "(", ")", "|", "*", "_", "!", "#" };
	private static final String[] replacements = { " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };

	public WikiTextHandler() {
		// Reads streams as UTF-8 unless setEncoding is called after construction.
		this.setEncoding("UTF-8");
	}

	@Override
	public Document getDocument(InputStream is) throws DocumentHandlerException {
		try {
			String body = Common.readFileToString(is, getEncoding());

			// A null or empty body yields null rather than an empty document, so callers must
			// handle a missing document.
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

	private String stripWikiMarkup(String body) {
		// Done in one pass; "[[Page|label]]" becomes "  Page label  ", so words are no longer
		// glued to markup.
		return StringUtils.replaceEach(body, wikiMarkups, replacements);
	}
}
