package com.oblavel.codebeamer.controller.bugs.stats;

import java.util.Map;

/**
 * Supplies extra attributes for each table row; each name is written as an attribute name and each
 * value between single quotes.
 */
public interface RowAttributeProvider {

	/**
	 * Returns a map with attribute names and values to be added in the rendered row
	 * 
	 * @param trackerItem
	 * @return 
	 * 		A map with attribues to be added to the row. Can be empty if not used, never null
	 */
	Map<String, String> getAttributesFor(Map<String, Object> trackerItem);
}
