/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.TableXYDataBuilder (see ChartReader): reads the
 * chart body into a jfreechart CategoryTableXYDataset (series sharing their x values, as stacked area charts need).
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import org.jfree.data.general.Dataset;
import org.jfree.data.xy.CategoryTableXYDataset;

public class TableXYDataBuilder extends DataBuilder {

	private final CategoryTableXYDataset dataset = new CategoryTableXYDataset();

	@Override
	void add(String series, String x, String y, MetadataList metadata) {
		Number xValue = toX(x, metadata);
		Number yValue = toNumber(y);
		if (xValue != null && yValue != null) {
			dataset.add(xValue.doubleValue(), yValue.doubleValue(), series);
		}
	}

	@Override
	Dataset getDataset() {
		return dataset;
	}
}
