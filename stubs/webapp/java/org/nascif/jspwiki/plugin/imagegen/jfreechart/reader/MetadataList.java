/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.MetadataList (see ChartReader): the columns of the
 * ":Name|Type|format, ..." header of a chart body, in order; empty if the body has no header.
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class MetadataList extends ArrayList<Metadata> {

	/** @return the name of the column at the index, or the default if the header has no such column */
	public String getName(int index, String defaultName) {
		return (index < size() ? get(index).getName() : defaultName);
	}
}
