/*
 * Copies the current term text, offsets and, optionally, the type from a stream's attributes into
 * a separate Token, which keeps its values after the stream moves on.
 */
package com.oblavel.codebeamer.search.analysis;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public class LuceneUtils {

	public static Token convertAttributesToToken(CharTermAttribute termAttr, OffsetAttribute offsetAttr) {
		Token token = new Token();
		// Only length chars are copied, because the attribute buffer can be longer than the term.
		token.copyBuffer(termAttr.buffer(), 0, termAttr.length());
		token.setOffset(offsetAttr.startOffset(), offsetAttr.endOffset());
		return token;
	}

	public static Token convertAttributesToToken(CharTermAttribute termAttr, OffsetAttribute offsetAttr, TypeAttribute typeAttr) {
		Token token = convertAttributesToToken(termAttr, offsetAttr);
		token.setType(typeAttr.type());
		return token;
	}

}
