/*
 * Opens a new row in the enclosing table model before the row's content is converted by the
 * inherited tag handling.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.ConvertEmptyHTMLTag;
import info.bliki.htmlcleaner.TagNode;

public class TrTag extends ConvertEmptyHTMLTag {

	@Override
	public void content(AbstractHTMLToWiki w, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		TableModel containerTable = TableTag.findContainerTable(node);
		// A row outside any table has no model to update, so only its content is converted.
		if (containerTable != null) {
			containerTable.startNewRow();
		}

		super.content(w, node, resultBuffer, showWithoutTag);
	}

}
