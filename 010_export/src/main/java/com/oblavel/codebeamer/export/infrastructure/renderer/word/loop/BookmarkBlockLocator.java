/*
 * Decides which part of the document a bookmark spans, given its start and end tags. Detached tags
 * yield the empty location. Otherwise the start tag's surroundings are checked for a table row
 * first. Only if none is found are the tags resolved to a starting and an ending paragraph.
 * Sibling lookups go through the injected DocxUtil.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.loop;

import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;

import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

public class BookmarkBlockLocator {

    private final DocxUtil docxUtil;

    public BookmarkBlockLocator(DocxUtil docxUtil) {
        this.docxUtil = docxUtil;
    }

    public BookmarkBlockLocation determineLocation(CTBookmark bookmarkStart, CTMarkupRange bookmarkEnd) {
        
        if (bookmarkStart.getParent() == null) {
            return BookmarkBlockLocation.empty();
        }
       
        if (bookmarkEnd.getParent() == null) {
            return BookmarkBlockLocation.empty();
        }

        // A null from detectIfTableRow means the start is not in a table row, which lets the
        // paragraph check run; an empty location instead means a table with no following row and
        // is returned as is.
        BookmarkBlockLocation insideTableRow = detectIfTableRow(bookmarkStart);
        if (insideTableRow != null) {
            return insideTableRow;
        }
        
        return determineParagraphInterval(bookmarkStart, bookmarkEnd);
    }
    
    private BookmarkBlockLocation detectIfTableRow(CTBookmark bookmarkStart) {
        /*
         * - bookmarkStart parent: tbl, followed by a tr
         * - bookmarkStart parent: tr
         * - bookmarkStart parent: tc, tc parent: tr
         * - bookmarkStart parent: p, p parent: tc, tc parent: tr
         */
        
        if (bookmarkStart.getParent() instanceof Tbl) {
            // A start tag placed directly in the table refers to the row that follows it; without
            // such a row the block is empty.
            Object nextSibling = this.docxUtil.getNextSiblingOfType(bookmarkStart, Tr.class);
            if (nextSibling == null) {
                return BookmarkBlockLocation.empty();
            }
            if (nextSibling instanceof Tr) {
                return BookmarkBlockLocation.createTableRow((Tr) nextSibling);
            }
        }
        
        if (bookmarkStart.getParent() instanceof Tr) {
            return BookmarkBlockLocation.createTableRow((Tr) bookmarkStart.getParent());
        }
        
        // A start tag inside a cell, either directly or within one of the cell's paragraphs,
        // resolves to the cell's row; any other parent leaves tc null.
        Tc tc;
        if (bookmarkStart.getParent() instanceof Tc) {
            tc = (Tc) bookmarkStart.getParent();
        } else if (bookmarkStart.getParent() instanceof P){
            P parentOfStart = (P) bookmarkStart.getParent();
            if (parentOfStart.getParent() instanceof Tc) {
                tc = (Tc) parentOfStart.getParent();
            } else {
                tc = null;
            }
        } else {
            tc = null;
        }

        if (tc != null) {
            if (tc.getParent() instanceof Tr) {
                return BookmarkBlockLocation.createTableRow((Tr) tc.getParent());
            }
        }

        return null;
    }

    private BookmarkBlockLocation determineParagraphInterval(CTBookmark bookmarkStart, CTMarkupRange bookmarkEnd) {
        P startingP;
        // The start paragraph is the tag's own paragraph, or else its next paragraph sibling; the
        // end mirrors this with the previous paragraph sibling, and either may stay null.
        if (bookmarkStart.getParent() instanceof P) {
            startingP = (P) bookmarkStart.getParent();
        } else {
            Object nextSibling = this.docxUtil.getNextSiblingOfType(bookmarkStart, P.class);
            if (nextSibling instanceof P) {
                startingP = (P) nextSibling;
            } else {
                startingP = null;
            }
        }
        
        P endingP;
        if (bookmarkEnd.getParent() instanceof P) {
            endingP = (P) bookmarkEnd.getParent();
        } else {
            Object prevSibling = this.docxUtil.getPrevSiblingOfType(bookmarkEnd, P.class);
            if (prevSibling instanceof P) {
                endingP = (P) prevSibling;
            } else {
                endingP = null;
            }
        }
        
        return BookmarkBlockLocation.createParagraphBlock(startingP, endingP);
    }

}
