/*
 * Describes where a bookmark block sits: either as one table row or as a span from a starting
 * paragraph to an ending paragraph, built only through the factory methods. isParagraphList needs
 * both paragraphs set, so a paragraph block with a missing end reports neither shape.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.loop;

import org.docx4j.wml.P;
import org.docx4j.wml.Tr;

public class BookmarkBlockLocation {

    private final P startingParagraph;

    private final P endingParagraph;

    private final Tr tableRow;

    private BookmarkBlockLocation(P startingParagraph, P endingParagraph, Tr tableRow) {
        this.startingParagraph = startingParagraph;
        this.endingParagraph = endingParagraph;
        this.tableRow = tableRow;
    }

    /**
     * Callers recognise this location because both isTableRow and isParagraphList return false for
     * it.
     */
    public static BookmarkBlockLocation empty() {
        return new BookmarkBlockLocation(null, null, null);
    }

    public static BookmarkBlockLocation createParagraphBlock(P startingParagraph, P endingParagraph) {
        return new BookmarkBlockLocation(startingParagraph, endingParagraph, null);
    }

    public static BookmarkBlockLocation createTableRow(Tr tableRow) {
        return new BookmarkBlockLocation(null, null, tableRow);
    }

    public P getStartingParagraph() {
        return startingParagraph;
    }

    public P getEndingParagraph() {
        return endingParagraph;
    }

    public Tr getTableRow() {
        return tableRow;
    }

    public boolean isTableRow() {
        return tableRow != null;
    }

    public boolean isParagraphList() {
        return (startingParagraph != null && endingParagraph != null);
    }

}
