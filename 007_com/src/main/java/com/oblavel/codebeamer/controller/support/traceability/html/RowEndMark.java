package com.oblavel.codebeamer.controller.support.traceability.html;

/**
 * Dummy class to signal a row end mark in a {@code List<HtmlCell>}
 */
class RowEndMark extends HtmlCell {
	public RowEndMark() {}
}
