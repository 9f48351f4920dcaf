/*
 * Builds table cells the same way TdTag does, then marks each one as a header cell.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.htmlcleaner.TagNode;

public class ThTag extends TdTag {
	@Override
	protected TableModel.Cell createCell(TagNode node, StringBuilder cellContent) {
		TableModel.Cell cell = super.createCell(node, cellContent);
		cell.header = true;
		return cell;
	}
}
