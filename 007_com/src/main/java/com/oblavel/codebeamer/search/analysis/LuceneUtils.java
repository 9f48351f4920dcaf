/*
 * Copies the current values of token-stream attributes into a standalone PackedTokenAttributeImpl,
 * optionally with the token type. The copy keeps them after the stream advances and overwrites the
 * attributes.
 */
package com.oblavel.codebeamer.search.analysis;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Utilities to wrap commonly used Lucene attributes into a more lightweight object {@link PackedTokenAttributeImpl}.
 */
public class LuceneUtils {
    public static PackedTokenAttributeImpl convertAttributesToToken(CharTermAttribute termAttr, OffsetAttribute offsetAttr) {
        PackedTokenAttributeImpl token = new PackedTokenAttributeImpl();
        // Only length() chars are copied, because the attribute's buffer can be longer than the
        // term.
        token.copyBuffer(termAttr.buffer(), 0, termAttr.length());
        token.setOffset(offsetAttr.startOffset(), offsetAttr.endOffset());

        return token;
    }

    public static PackedTokenAttributeImpl convertAttributesToToken(CharTermAttribute termAttr, OffsetAttribute offsetAttr, TypeAttribute typeAttr) {
        PackedTokenAttributeImpl token = convertAttributesToToken(termAttr, offsetAttr);
        // This overload adds the type on top of the term and offsets.
        token.setType(typeAttr.type());

        return token;
    }
}
