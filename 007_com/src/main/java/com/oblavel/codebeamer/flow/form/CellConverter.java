package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.text.WikiToPlainTextConverter;
import com.oblavel.codebeamer.text.html.TableModel;

/**
 * Converts a table cell to its content, optionally stripping the wiki markup.
 */
class CellConverter implements Converter<TableModel.Cell> {

    /**
     * Returns null for a null cell; markup is stripped only when asked and the content is
     * non-null, otherwise the raw content object is returned.
     */
    public Object convert(TableModel.Cell cell, boolean removeMarkup) {
        if (cell == null) {
            return null;
        }

        if (removeMarkup && cell.getContent() != null) {
            return WikiToPlainTextConverter.extractTextFromWiki(cell.getContent().toString());
        }
        return cell.getContent();
    }
}
