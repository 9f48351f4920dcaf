/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.ChartReader, the chart data reader of a wiki
 * chart plugin (no registry serves it). Written for wiki/plugins/chart/ChartParameters and XYAreaChartPlugin; the
 * datasets are jfreechart's. A chart body is read line by line (values separated by commas):
 *   - ":Name|Type|format, Name2, ..." (as the first line): the header, naming the columns (MetadataList); a Type that
 *     is a jfreechart time period (Day, Month, Millisecond, ...) makes the column's values dates in that format;
 *   - "Name" followed by lines "* x, y": a series and its points; "* x, y" lines with no name before them belong to
 *     the series the header's first column names; an empty line ends a series;
 *   - any other line "x, y1, y2, ...": a row, with a value of each series (column) the header names.
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.Dataset;
import org.jfree.data.time.RegularTimePeriod;

public class ChartReader {

	private static final String TIME_PERIODS = "Millisecond Second Minute Hour Day Week Month Quarter Year";

	private final DataBuilder builder;
	private final MetadataList metadataList = new MetadataList();

	public ChartReader(DataBuilder builder) {
		this.builder = builder;
	}

	public Dataset readDataset(Reader reader) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(reader);
		for (String line; (line = in.readLine()) != null;) {
			lines.add(line.trim());
		}
		String series = null;
		boolean first = true;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.isEmpty()) {
				series = null;
				continue;
			}
			if (first && line.startsWith(":")) {
				readMetadata(line.substring(1));
			} else if (line.startsWith("*")) {
				builder.addItem(series != null ? series : metadataList.getName(0, "Series 1"), split(line.substring(1)), metadataList);
			} else if (i + 1 < lines.size() && lines.get(i + 1).startsWith("*")) {
				series = split(line)[0];
			} else {
				builder.addRow(split(line), metadataList);
			}
			first = false;
		}
		return builder.getDataset();
	}

	public MetadataList getMetadataList() {
		return metadataList;
	}

	@SuppressWarnings("unchecked")
	private void readMetadata(String header) {
		for (String column : split(header)) {
			String[] parts = column.split("\\|", 3);
			String name = parts[0].trim();
			String type = (parts.length > 1 ? parts[1].trim() : "Number");
			if ((" " + TIME_PERIODS + " ").contains(" " + type + " ")) {
				try {
					Class<?> period = Class.forName(RegularTimePeriod.class.getPackage().getName() + "." + type);
					metadataList.add(new TimePeriodMetadata(name, (Class<? extends RegularTimePeriod>) period, parts.length > 2 ? parts[2].trim() : null));
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException(ex);
				}
			} else {
				metadataList.add(new Metadata(name, type));
			}
		}
	}

	private static String[] split(String line) {
		String[] values = line.split(",");
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}
		return values;
	}
}
