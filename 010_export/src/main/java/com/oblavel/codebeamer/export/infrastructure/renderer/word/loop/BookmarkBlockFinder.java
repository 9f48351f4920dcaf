/*
 * Collects the loop bookmarks of one nesting level under a docx4j subtree and pairs each start tag
 * with an end tag. It walks the tree twice, once for bookmark starts and once for markup ranges.
 * It keeps the starts whose name has the loop prefix and the requested level, and the ends whose
 * id matches one of those starts. It then zips the two lists by position.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.loop;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.docx4j.TraversalUtil;
import org.docx4j.finders.ClassFinder;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;

public class BookmarkBlockFinder {
    
    public List<BookmarkBlock> findBlocksOfLevel(Object parent, int targetLevel) {
        
        ClassFinder bookmarkStartFinder = new ClassFinder(CTBookmark.class);
        // Constructing a TraversalUtil walks the subtree and fills the finder's results as a side
        // effect, so the traversal object itself is not kept.
        new TraversalUtil(parent, bookmarkStartFinder);

        ClassFinder bookmarkEndFinder = new ClassFinder(CTMarkupRange.class);
        new TraversalUtil(parent, bookmarkEndFinder);

        List<CTBookmark> bmStartTagsOfLevel = bookmarkStartFinder.results
                .stream()
                .map(obj -> (CTBookmark) obj)
                .filter(bmStart -> bmStart.getName().startsWith(BookmarkBlock.LOOP_BLOCK_PREFIX))
                .filter(bmStart -> determineBlockLevel(bmStart.getName()) == targetLevel)
                .collect(Collectors.toList());

        Set<BigInteger> bmIds = bmStartTagsOfLevel
                .stream()
                .map(tag -> tag.getId())
                .collect(Collectors.toSet());

        List<CTMarkupRange> bmEndTagsOfLevel = bookmarkEndFinder.results
                .stream()
                .map(obj -> (CTMarkupRange) obj)
                .filter(bmEnd -> bmIds.contains(bmEnd.getId()))
                .collect(Collectors.toList());

        // Pairing is by index, so start i is matched with end i; this relies on both lists
        // following the same document order, and a differing count aborts with an exception.
        int bookmarkCount = bmStartTagsOfLevel.size();
        if (bookmarkCount != bmEndTagsOfLevel.size()) {
            throw new IllegalArgumentException();
        }
        
        List<BookmarkBlock> result = new LinkedList<>();

        for (int i = 0; i < bookmarkCount; i++) {
            CTBookmark bookmarkStart = bmStartTagsOfLevel.get(i);
            CTMarkupRange bookmarkEnd = bmEndTagsOfLevel.get(i);
            result.add(new BookmarkBlock(bookmarkStart, bookmarkEnd));
        }

        return result;
    }

    private int determineBlockLevel(String blockName) {
        return blockName.split("_").length - 1;
    }
}
