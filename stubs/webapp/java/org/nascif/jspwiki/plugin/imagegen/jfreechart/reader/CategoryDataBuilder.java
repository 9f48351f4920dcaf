/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.CategoryDataBuilder (see ChartReader): reads the
 * chart body into a jfreechart DefaultCategoryDataset. A row "name, v1, v2, ..." is the row (series) "name" with a
 * value for each column (category); the header names the columns (its first column names the row names), else the
 * first row lists the columns. An item "* category, value" adds the value of the category to its series.
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;

public class CategoryDataBuilder extends DataBuilder {

	private final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

	/** The column names the first row gives when there is no header. */
	private String[] columns;

	@Override
	void addRow(String[] values, MetadataList metadata) {
		if (metadata.isEmpty() && columns == null) {
			columns = values;
			return;
		}
		for (int i = 1; i < values.length; i++) {
			String column;
			if (!metadata.isEmpty()) {
				column = metadata.getName(i, "Column " + i);
			} else {
				// the first row may or may not name the row names' column too
				int index = (columns.length >= values.length ? i : i - 1);
				column = (index < columns.length ? columns[index] : "Column " + i);
			}
			add(values[0], column, values[i], metadata);
		}
	}

	@Override
	void add(String series, String category, String value, MetadataList metadata) {
		dataset.addValue(toNumber(value), series, category);
	}

	@Override
	Dataset getDataset() {
		return dataset;
	}
}
