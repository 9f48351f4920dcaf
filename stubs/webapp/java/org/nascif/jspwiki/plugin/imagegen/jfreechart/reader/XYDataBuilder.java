/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.XYDataBuilder (see ChartReader): reads the chart
 * body into a jfreechart XYSeriesCollection, a series for each name, points in the order read.
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYDataBuilder extends DataBuilder {

	private final Map<String, XYSeries> series = new LinkedHashMap<String, XYSeries>();

	@Override
	void add(String name, String x, String y, MetadataList metadata) {
		Number xValue = toX(x, metadata);
		if (xValue != null) {
			series.computeIfAbsent(name, key -> new XYSeries(key, false, true)).add(xValue, toNumber(y));
		}
	}

	@Override
	Dataset getDataset() {
		XYSeriesCollection result = new XYSeriesCollection();
		for (XYSeries each : series.values()) {
			result.addSeries(each);
		}
		return result;
	}
}
