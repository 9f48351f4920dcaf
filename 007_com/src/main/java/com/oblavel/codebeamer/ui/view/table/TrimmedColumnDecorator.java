/*
 * Column decorator that turns table cell values into trimmed display strings.
 */
package com.oblavel.codebeamer.ui.view.table;

import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.model.Cell;
import org.displaytag.properties.MediaTypeEnum;

public class TrimmedColumnDecorator implements DisplaytagColumnDecorator {

	@Override
	public Object decorate(Object columnValue, PageContext pageContext, MediaTypeEnum media) {
		if (columnValue instanceof Cell) {
			Cell cell = (Cell) columnValue;
			// A Cell wrapper with no static value is shown as empty text rather than converted to
			// a string.
			if (cell.getStaticValue() == null) {
				return "";
			}
		}

		// null becomes ""; any other value becomes its toString with surrounding whitespace
		// removed.
		return columnValue == null ? "" : columnValue.toString().trim();
	}
}
