/*
 * Rearranges a bookmark's start and end tags so both sit in the same paragraph, changing the
 * docx4j tree in place. The public method passes each block in turn to the per-block overload. The
 * tag-level overload resolves each tag's container to a paragraph or a content list. It then
 * checks that both tags share a paragraph, moves one tag into the other's paragraph, or wraps
 * adjacent tags in a paragraph. Any layout it does not handle raises IllegalArgumentException.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.loop;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;

public class BookmarkBlockPreprocessor {

    public void ensureBookmarkStartEndTagsUnderSameParagraph(Collection<BookmarkBlock> blocks) {
        for (BookmarkBlock block : blocks) {
            ensureBookmarkStartEndTagsUnderSameParagraph(block);
        }
    }
    
    private void ensureBookmarkStartEndTagsUnderSameParagraph(BookmarkBlock block) {
    }

    private void ensureBookmarkStartEndTagsUnderSameParagraph(CTBookmark bookmarkStart, CTMarkupRange bookmarkEnd) {
        Object bookmarkStartParent = bookmarkStart.getParent();
        Objects.nonNull(bookmarkStartParent);

        Object bookmarkEndParent = bookmarkEnd.getParent();
        Objects.nonNull(bookmarkEndParent);

        P parentParagraph = null;
        List parentList = null;

        // A parent that is not a paragraph, a plain list or a ContentAccessor is rejected; list
        // and ContentAccessor parents are both reduced to the content list they hold.
        if (bookmarkStartParent instanceof P) {
            parentParagraph = (P) bookmarkStartParent;
        } else if (bookmarkStartParent instanceof List) {
            parentList = (List) bookmarkStartParent;
        } else if (bookmarkStartParent instanceof ContentAccessor) {
            parentList = ((ContentAccessor) bookmarkStartParent).getContent();
        } else {
            throw new IllegalArgumentException();
        }

        if (bookmarkEndParent instanceof P) {
            P bookmarkEndParentPar = (P) bookmarkEndParent;
            if (parentParagraph != null) {
                if (!bookmarkEndParentPar.equals(parentParagraph)) {
                    throw new IllegalArgumentException("bookmarkStart and bookmarkEnd are in different p");
                }
            } else { // bookmarkStart parent is a list
                // The start tag lives in a list while the end is in a paragraph, so the start is
                // moved to the front of that paragraph and its parent pointer updated to match.
                Object wrappedBookmarkStart = getWrapped(bookmarkStart, parentList);
                parentList.remove(wrappedBookmarkStart);
                bookmarkEndParentPar.getContent().add(0, wrappedBookmarkStart);
                bookmarkStart.setParent(bookmarkEndParentPar);
            }
        } else if (bookmarkEndParent instanceof List || bookmarkEndParent instanceof ContentAccessor) {
            List bookmarkEndParentList;
            if (bookmarkEndParent instanceof List) {
                bookmarkEndParentList = (List) bookmarkEndParent;
            } else if (bookmarkEndParent instanceof ContentAccessor) {
                bookmarkEndParentList = ((ContentAccessor) bookmarkEndParent).getContent();
            } else {
                throw new IllegalArgumentException();
            }

            if (parentList != null) {
                if (!bookmarkEndParentList.equals(parentList)) {
                    throw new IllegalArgumentException("bookmarkStart and bookmarkEnd are in different lists");
                }

                Object wrappedBookmarkStart = getWrapped(bookmarkStart, parentList);
                Object wrappedBookmarkEnd = getWrapped(bookmarkEnd, parentList);

                int indexOfStart = parentList.indexOf(wrappedBookmarkStart);
                int indexOfEnd = parentList.indexOf(wrappedBookmarkEnd);

                // diff counts list positions from start to end: 1 means the tags are adjacent, 2
                // means exactly one element lies between them; e.g. start at 4 and end at 6 leaves
                // the element at 5 to receive both tags.
                int diff = indexOfEnd - indexOfStart;

                if (diff == 1) {
                    // The end is removed before the start because it has the higher index;
                    // removing the start first would shift the end down one place and remove the
                    // wrong element.
                    parentList.remove(indexOfEnd);
                    parentList.remove(indexOfStart);

                    P newP = Context.getWmlObjectFactory().createP();
                    newP.getContent().add(wrappedBookmarkStart);
                    newP.getContent().add(wrappedBookmarkEnd);

                    bookmarkStart.setParent(newP);
                    bookmarkEnd.setParent(newP);

                    parentList.add(newP);
                    newP.setParent(parentList);

                } else if (diff == 2) {
                    Object objectBetween =  parentList.get(indexOfStart + 1);

                    if (objectBetween instanceof P) {
                        parentList.remove(indexOfEnd);
                        parentList.remove(indexOfStart);

                        P parBetween = (P) objectBetween;

                        // The start goes in front of the paragraph's existing content and the end
                        // after it, so the bookmark covers the whole paragraph.
                        parBetween.getContent().add(0, wrappedBookmarkStart);
                        parBetween.getContent().add(wrappedBookmarkEnd);

                        bookmarkStart.setParent(parBetween);
                        bookmarkEnd.setParent(parBetween);
                    } else {
                        throw new IllegalArgumentException("there should be a p between a bookmarkStart and a bookmarkEnd");
                    }
                } else if (diff > 0) {
                    throw new IllegalArgumentException("a bookmark should be located in exactly line, multiline bookmarks are not supported");
                }
                else {
                    throw new IllegalArgumentException("bookmarkStart should appear before bookmarkEnd");
                }


            } else { // bookmarkStart parent is P (parentParagraph != null)
                // Here the start sits in a paragraph and the end in a list, so the end is moved to
                // the end of the start's paragraph.
                Object wrappedBookmarkEnd  = getWrapped(bookmarkEnd, bookmarkEndParentList);
                bookmarkEndParentList.remove(wrappedBookmarkEnd);
                parentParagraph.getContent().add(wrappedBookmarkEnd);
                bookmarkEnd.setParent(parentParagraph);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Content lists may hold a tag wrapped in a JAXB element, so each entry is unwrapped with
     * XmlUtils for the comparison. The entry itself is returned, because remove and indexOf on the
     * list need it. A result of null means the object was not found.
     */
    private Object getWrapped(Object object, List<Object> list) {
        Object wrapped = null;
        for (int i = 0; i < list.size(); i++) {
            wrapped = list.get(i);
            Object unwrapped = XmlUtils.unwrap(wrapped);
            if (unwrapped.equals(object)) {
                return wrapped;
            }
        }
        return null;
    }

}
