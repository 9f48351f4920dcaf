/*
 * Watches a docx traversal for structured document tag (SDT) blocks. enter asks the subclass's
 * isMatchingTag whether a node's SDT tag counts and, if so, sets insideBlock and calls onEnter.
 * leave runs onMatchingTag, clears insideBlock, runs onLeave, then asks getSdtBlockReplacement
 * whether to splice the block out of its parent. insideBlock is shared with subclasses, and a
 * single flag means nested matching blocks are not tracked separately: the inner leave clears it
 * for the outer one.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.text.docx.DocxUtils;
import com.oblavel.codebeamer.text.docx.Traversals;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.docx4j.wml.ContentAccessor;

abstract class SdtBlockFinder<T> implements Traversals.NodeVisitor<T> {
    private static final Logger logger = Logger.getLogger(SdtBlockFinder.class);
    /**
     * Never changed here, so by default getSdtBlockReplacement returns an empty list and every
     * matched block is removed from its parent.
     */
    private boolean removeBlock = true;
    /**
     * Set on entering a matching SDT node and cleared on leaving one; subclasses read it to know
     * whether nodes lie within a block.
     */
    protected boolean insideBlock = false;

    @Override
    public void enter(Object o, Traversals<T> traversals) {
        String sdtTag = DocxUtils.getSdtTag(o);
        // Nodes without an SDT tag never reach isMatchingTag.
        if (sdtTag != null && isMatchingTag(o, sdtTag)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found " + sdtTag + " SDT block");
            }
            insideBlock = true;
            onEnter(o, traversals);
        }
    }

    protected abstract boolean isMatchingTag(Object o, String sdtTag);

    protected abstract void onEnter(Object o, Traversals<T> traversals);

    @Override
    public void leave(Object o, Traversals<T> traversals) {
        String sdtTag = DocxUtils.getSdtTag(o);
        // The insideBlock check ignores a leave that had no matching enter before it.
        if (sdtTag != null && isMatchingTag(o, sdtTag) && insideBlock) {
            onMatchingTag(o, sdtTag);
            insideBlock = false;
            onLeave(o, traversals);
            List<Object> replacements = getSdtBlockReplacement(sdtTag, o, traversals);
            // A null replacement keeps the block in place, while an empty list removes it without
            // inserting anything.
            if (replacements != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing/replacing " + sdtTag + " in markup with <" + replacements + ">");
                }
                // If the parent is not a ContentAccessor, the block is left as it is and nothing
                // is logged.
                if (traversals.getParent() instanceof ContentAccessor) {
                    ContentAccessor container = (ContentAccessor) traversals.getParent();
                    boolean replaced = DocxUtils.replaceElementWith(container, o, replacements); // remove the SDT block from the PARENT
                    if (!replaced && logger.isDebugEnabled()) {
                        logger.debug("Could not remove/replace SDT block: " + sdtTag + " from: " + container);
                    }
                }
            }
        }
    }

    protected abstract void onLeave(Object o, Traversals<T> traversals);

    protected void onMatchingTag(Object o, String sdtTag) {
        //... nothing -- by default
    }

    protected List<Object> getSdtBlockReplacement(String sdtTag, Object o, Traversals<T> traversals) {
        return removeBlock ? Collections.emptyList() : null;
    }
}
