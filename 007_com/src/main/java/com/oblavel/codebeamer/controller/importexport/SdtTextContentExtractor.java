/*
 * Collects the plain text inside SDT blocks and turns each block's text into a traversal result.
 * Every SDT tag matches, and while insideBlock is set, nodes are forwarded to a
 * DocxToPlainTextNodeVisitor that fills a buffer. On leaving a block, onLeave cleans the buffered
 * text, stores createResult's value through traversals.setResult and empties the buffer.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.text.docx.DocxToPlainTextNodeVisitor;
import com.oblavel.codebeamer.text.docx.Traversals;

public abstract class SdtTextContentExtractor<T> extends SdtBlockFinder<T> {
    protected DocxToPlainTextNodeVisitor<T> textCollector = new DocxToPlainTextNodeVisitor<T>();
    /**
     * Set by onMatchingTag and never reset; until then getSDTContentText returns defaultValue
     * instead of the buffer.
     */
    private boolean found = false;
    private String defaultValue = "";

    /**
     * We intercept *all* SDT blocks here.
     */
    @Override
    protected boolean isMatchingTag(Object o, String sdtTag) {
        return true;
    }

    @Override
    protected void onMatchingTag(Object o, String sdtTag) {
        super.onMatchingTag(o, sdtTag);
        found = true;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public SdtTextContentExtractor setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    @Override
    public void enter(Object o, Traversals<T> traversals) {
        super.enter(o, traversals);
        if (insideBlock) {
            textCollector.enter(o, traversals);
        }
    }

    @Override
    public void leave(Object o, Traversals<T> traversals) {
        // super.leave has already cleared insideBlock, so the SDT node's own leave is not
        // forwarded to textCollector, although its enter was.
        super.leave(o, traversals);
        if (insideBlock) {
            textCollector.leave(o, traversals);
        }
    }

    @Override
    protected void onEnter(Object o, Traversals<T> traversals) {
    }

    @Override
    protected void onLeave(Object o, Traversals<T> traversals) {
        final String text = getSDTContentText();
        traversals.setResult(createResult(text, o));
        // Emptying the buffer keeps one block's text out of the next block's result.
        textCollector.getBuf().setLength(0);
    }

    protected abstract T createResult(String text, Object o);

    protected String getSDTContentText() {
        // onMatchingTag runs before onLeave, so inside onLeave found is already true; the default
        // only applies when this is called before any block closed.
        if (!found) {
            return defaultValue;
        }
        final String text = textCollector.getBuf().toString();
        return SdtTextContentExtractorHelper.cleanText(text);
    }
}
