/*
 * Pairs the start and end tags of one bookmark in a docx4j document and derives the bookmark's
 * nesting level from its name. The level is computed once, in the constructor, from the start
 * tag's name. getName reads that name from the start tag on every call.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.loop;

import com.google.common.base.MoreObjects;

import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;

public class BookmarkBlock {
    
    static final String LOOP_BLOCK_PREFIX = "loop_";
    
    private final int level;
    
    private final CTBookmark bookmarkStart;
    
    private final CTMarkupRange bookmarkEnd;

    public BookmarkBlock(CTBookmark bookmarkStart, CTMarkupRange bookmarkEnd) {
        this.bookmarkStart = bookmarkStart;
        this.bookmarkEnd = bookmarkEnd;
        this.level = determineLevel(getName());
    }
    
    private static int determineLevel(String name) {
    	// Counts underscore-separated parts minus one: "loop_a" gives 1 and "loop_a_b" gives 2.
    	// String.split drops trailing empty parts, so "loop_" gives 0.
    	return name.split("_").length - 1;
    }

    public String getName() {
        return this.bookmarkStart.getName();
    }
    
    public int getLevel() {
    	return level;
    }

    public CTBookmark getBookmarkStart() {
        return this.bookmarkStart;
    }

    public CTMarkupRange getBookmarkEnd() {
        return this.bookmarkEnd;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", bookmarkStart.getId())
                .add("name", this.bookmarkStart.getName())
                .add("level", this.level)
                .add("bookmarkStart", this.bookmarkStart)
                .add("bookmarkEnd", this.bookmarkEnd)
                .toString();
    }

}
