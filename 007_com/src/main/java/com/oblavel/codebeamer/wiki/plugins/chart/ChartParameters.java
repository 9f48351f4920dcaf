/*
 * Reads a chart plugin's parameter map lazily: each getter fetches its key once through
 * getParameter, converts it with a fallback default and caches it in a field. A setter therefore
 * overrides the map, and a null field means the map is read again on the next call. The _body
 * parameter holds the chart data. getBody expands embedded plugin markup when a WikiContext is
 * present. Each getBodyAs method parses that text anew with a ChartReader and a dataset builder,
 * then copies the resulting JFreeChart dataset into SeriesModel lists of DataPoint or Double[]
 * pairs.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.calsanix.jspwiki.TextUtil;
import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPointMapper;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DefaultDataPointMapper;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ReversedDataPointMapper;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.nascif.jspwiki.plugin.imagegen.BodyParser;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.CategoryDataBuilder;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.ChartReader;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.MetadataList;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.TableXYDataBuilder;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.TimeSeriesBuilder;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.XYDataBuilder;

/**
 * Uses the parameters map and extract the values from them.
 * 
 */
public class ChartParameters {

	private static final String PARAM_TITLE = "title";
	private static final String PARAM_WIDTH = "width";
	private static final String PARAM_HEIGHT = "height";
	private static final String PARAM_AUTO_WIDTH = "autoWidth";
	private static final String PARAM_AUTO_HEIGHT = "autoHeight";
	private static final String PARAM_LEGEND = "legend";
	private static final String PARAM_TOOLTIPS = "tooltips";
	private static final String PARAM_3D = "threed";
	private static final String PARAM_XAXISLABEL = "xaxislabel";
	private static final String PARAM_YAXISLABEL = "yaxislabel";
	private static final String PARAM_SERIESPAINT = "seriespaint";
	private static final String PARAM_SHOW_LABELS = "showlabels";
	private static final String PARAM_SHOW_BAR_LABELS = "showbarlabels";
	private static final String PARAM_MINIMUM = "minimum";
	private static final String PARAM_MAXIMUM = "maximum";
	private static final String PARAM_BREAKPOINT1 = "breakpoint1";
	private static final String PARAM_BREAKPOINT2 = "breakpoint2";
	private static final String PARAM_DATEFORMAT = "dateformat";
	private static final String PARAM_FORMAT = "format";
	private static final String PARAM_VALUE = "value";
	private static final String PARAM_POSITIONS = "positions";
	private static final String PARAM_NAME = "name";
	private static final String PARAM_VALUE_LABEL = "valueLabel";

	
	// parameters whose values are not entity-converted
	private static List<String> SKIP_CONVERSION = Arrays.asList("_body", PARAM_XAXISLABEL, PARAM_YAXISLABEL, PARAM_VALUE_LABEL);

	public static final Logger logger = Logger.getLogger(ChartParameters.class);

	/**
	 * When this text appears in the body, getBody evaluates the embedded plugin calls before the
	 * data is parsed.
	 */
	public static final String PLUGIN_MARKER = "[{";
	
	private static final String PARAM_ORIENTATION = "orientation";
	
	/**
	 * Raw values keyed by parameter name; any object type is accepted, and getParameter reads it
	 * through toString.
	 */
	private Map parameters;
	
	private String body;
	
	private String title;
	
	private Integer width;
	
	private Integer height;
	
	private Boolean legend;
	
	private Boolean showLabels;

	private Boolean showBarLabels;
	
	/**
	 * Starts as true rather than null, so getTooltips returns true without reading the map; only
	 * after setTooltips(null) is the parameter read, and then an absent value gives false.
	 */
	private Boolean tooltips = true;
	
	private Boolean is3d;
	
	private Boolean autoWidth;
	
	private Boolean autoHeight;
	
	private String xAxisLabel;
	
	private String yAxisLabel;
	
	private String orientation;
	
	private Integer minimun;
	
	private Integer maximum;
	
	private Integer breakpoint1;
	
	private Integer breakpoint2;
	
	private Double value;
	
	private String dateformat;
	
	private String format;
	
	private List<String> seriesPaint;
	
	private List<Float> positions;

	private String name;
	
	private String valueLabel;
	
	/**
	 * Null when built by the one-argument constructor, which leaves embedded plugin markup in the
	 * body unevaluated.
	 */
	private WikiContext context;

	public ChartParameters(Map parameters, WikiContext context) {
		this.parameters = parameters;
		this.context = context;
	}

	public ChartParameters(Map parameters) {
		this(parameters, null);
	}

	/**
	 * Blank or whitespace-only values count as absent and give defaultValue; others are trimmed
	 * and passed through TextUtil.replaceEntities unless the key is in SKIP_CONVERSION. For
	 * example, " Sales " becomes "Sales" before replacement, while an axis label keeps its text as
	 * written apart from trimming.
	 */
	private String getParameter(String paramId, String defaultValue) {
		String ret = defaultValue;
		Object parm = parameters.get(paramId);
		String prm = StringUtils.trimToNull(parm == null ? null : parm.toString());
		if (prm != null) {
			if (!SKIP_CONVERSION.contains(paramId)) {
				ret = TextUtil.replaceEntities(prm);
			} else {
				ret = prm;
			}
		}
		
		return ret;
	}
	
	/**
	 * An absent parameter makes Integer.valueOf(null) throw, and text such as "12px" fails to
	 * parse; both reach the catch, so width="12px" gives getWidth its default of 400.
	 */
	private Integer getParameterAsInteger(String param, Integer defaultValue) {
		String integerAsString = getParameter(param, null);
		try {
			return Integer.valueOf(integerAsString);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Boolean.valueOf never throws: "TRUE" or "true" gives true and any other non-blank text, such
	 * as "yes", gives false; only an absent or blank value yields defaultValue.
	 */
	private Boolean getParameterAsBoolean(String param, Boolean defaultValue) {
		String booleanAsString = getParameter(param, null);
		if (booleanAsString == null) {
			return defaultValue;
		}
		
		try {
			return Boolean.valueOf(booleanAsString);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String getBody() {
		// Computed once; setBody replaces the cached text, so every later getBodyAs call parses
		// the replacement instead.
		if (body == null) {
			body = getParameter("_body", "");
			
			if (body != null && context != null && body.contains(PLUGIN_MARKER)) {
				BodyParser bodyParser = new BodyParser();
				try {
					// The evaluated and trimmed text replaces the body; if evaluation throws, the
					// message is logged and the unevaluated body is kept.
					body = StringUtils.trim(bodyParser.evalBody(context, body));
				} catch (Exception e) {
					logger.warn(e.getMessage());
					if (logger.isDebugEnabled()) {
						logger.debug(e);
					}
				}
			}

			// NUL characters are removed from whichever text was kept, evaluated or not.
			body = StringUtils.remove(body, (char) 0);
		}
		
		return body;
	}
	

	public List<SeriesModel<DataPoint>> getBodyAsCoordinateSeries() throws IOException {
		return getBodyAsCoordinateSeries(new DefaultDataPointMapper());
	}

	public List<SeriesModel<DataPoint>> getBodyAsReversedCoordinateSeries() throws IOException {
		return getBodyAsCoordinateSeries(new ReversedDataPointMapper());
	}
	
	public void setBody(String body) {
		this.body = body;
	}

	public String getTitle() {
		if (title == null) {
			title = getParameter(PARAM_TITLE, "");
		}
		
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Defaults to 400 when absent or not an integer; getHeight does the same with 300.
	 */
	public Integer getWidth() {
		if (width == null) {
			width = getParameterAsInteger(PARAM_WIDTH, 400);
		}
		
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		if (height == null) {
			height = getParameterAsInteger(PARAM_HEIGHT, 300);
		}
		
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Boolean getLegend() {
		if (legend == null) {
			// Unlike the other flags, the legend is shown by default.
			legend = getParameterAsBoolean(PARAM_LEGEND, true);
		}
		
		return legend;
	}

	public void setLegend(Boolean legend) {
		this.legend = legend;
	}
	
	public Boolean getShowLabels() {
		if (showLabels == null) {
			showLabels = getParameterAsBoolean(PARAM_SHOW_LABELS, false);
		}
		return showLabels;
	}
	
	public Boolean getShowBarLabels() {
		if (showBarLabels == null) {
			showBarLabels = getParameterAsBoolean(PARAM_SHOW_BAR_LABELS, false);
		}
		return showBarLabels;
	}

	public void setShowLabels(Boolean showLabels) {
		this.showLabels = showLabels;
	}
	
	public Boolean getTooltips() {
		if (tooltips == null) {
			tooltips = getParameterAsBoolean(PARAM_TOOLTIPS, false);
		}
		return tooltips;
	}

	public void setTooltips(Boolean tooltips) {
		this.tooltips = tooltips;
	}

	public Boolean getIs3d() {
		if (is3d == null) {
			is3d = getParameterAsBoolean(PARAM_3D, false);
		}
		
		return is3d;
	}

	public void setIs3d(Boolean is3d) {
		this.is3d = is3d;
	}

	public String getxAxisLabel() {
		if (xAxisLabel == null) {
			// Axis labels skip entity replacement; an absent label leaves the field null, so the
			// map is consulted again on each call.
			xAxisLabel = getParameter(PARAM_XAXISLABEL, null);
		}
		
		return xAxisLabel;
	}

	public void setxAxisLabel(String xAxisLabel) {
		this.xAxisLabel = xAxisLabel;
	}

	public String getyAxisLabel() {
		if (yAxisLabel == null) {
			yAxisLabel = getParameter(PARAM_YAXISLABEL, null);
		}
		
		return yAxisLabel;
	}

	public void setyAxisLabel(String yAxisLabel) {
		this.yAxisLabel = yAxisLabel;
	}
	
	public String getOrientation() {
		if (orientation == null) {
			orientation = getParameter(PARAM_ORIENTATION, null);
		}
		
		return orientation;
	}
	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	/**
	 * Parses the body as a table dataset and makes one SeriesModel per series key, where each
	 * point's y is the end y value and its name is the end x value as text. The item count read
	 * once from the dataset is used for every series.
	 */
	public List<SeriesModel<DataPoint>> getBodyAsXYCategorySeries() throws IOException {
		TableXYDataBuilder builder = new TableXYDataBuilder();
		ChartReader chartReader = new ChartReader(builder);
		CategoryTableXYDataset dataset = (CategoryTableXYDataset)chartReader.readDataset(new StringReader(getBody()));

		int itemCount = dataset.getItemCount();
		int seriesCount = dataset.getSeriesCount();

		List<SeriesModel<DataPoint>> result = new ArrayList<>();

		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
			Comparable seriesKey = dataset.getSeriesKey(seriesIndex);
			SeriesModel<DataPoint> seriesModel = new SeriesModel<>();
			seriesModel.setName(seriesKey.toString());
			
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				DataPoint dataPoint = new DataPoint();
				Number endYValue = dataset.getEndYValue(seriesIndex, itemIndex);
				dataPoint.setY(endYValue);
				Number endX = dataset.getEndX(seriesIndex, itemIndex);
				dataPoint.setName(endX.toString());
				seriesModel.addData(dataPoint);
			}

			result.add(seriesModel);
		}
		
		return result;
	}

	/**
	 * <jfreechart width="600" height="450">
	 *
	 * Category 1, Category 2, Category 3, Category 4, Category 5, Category 6, Category 7 
	 * Desserts, 75%, 50%, 35%, 40%, 20%, 60%, 25% 
	 * Main Dishes, 10%, 35%, 25%, 25%, 35%, 15%, 60% 
	 * Appetizer, 15%, 15%, 40%, 35%, 45%, 25%, 15% 
	 *
	 * </jfreechart>
	 */
	public List<SeriesModel<DataPoint>> getBodyAsInvertedCategorySeries() throws IOException {
		// Reads the same row and column layout as getBodyAsCategorySeries, but each point is named
		// after its row key instead of its column key.
		CategoryDataBuilder builder = new CategoryDataBuilder();
		ChartReader chartReader = new ChartReader(builder);
		CategoryDataset dataset = (CategoryDataset) chartReader.readDataset(new StringReader(getBody()));

		int itemCount = dataset.getColumnCount();
		int seriesCount = dataset.getRowCount();

		List<SeriesModel<DataPoint>> result = new ArrayList<>();

		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
			Comparable seriesKey = dataset.getRowKey(seriesIndex);
			SeriesModel<DataPoint> seriesModel = new SeriesModel<>();
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				Comparable columnKey = dataset.getColumnKey(itemIndex);
				DataPoint dataPoint = new DataPoint();
				Number value = dataset.getValue(seriesKey, columnKey);
				dataPoint.setY(value);
				dataPoint.setName(seriesKey.toString());
				seriesModel.addData(dataPoint);
				seriesModel.setName(columnKey.toString());
			}

			result.add(seriesModel);
		}
		
		return result;
	}

	/**
	 * Each row becomes a series named by its row key, with one point per column. The point's y is
	 * the cell looked up by row and column key, and its name is the column key. Three rows by
	 * seven columns give three series of seven points.
	 */
	public List<SeriesModel<DataPoint>> getBodyAsCategorySeries() throws IOException {
		CategoryDataBuilder builder = new CategoryDataBuilder();
		ChartReader chartReader = new ChartReader(builder);
		CategoryDataset dataset = (CategoryDataset)chartReader.readDataset(new StringReader(getBody()));

		int itemCount = dataset.getColumnCount();
		int seriesCount = dataset.getRowCount();

		List<SeriesModel<DataPoint>> result = new ArrayList<>();

		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
			Comparable seriesKey = dataset.getRowKey(seriesIndex);
			SeriesModel<DataPoint> seriesModel = new SeriesModel<>();
			seriesModel.setName(seriesKey.toString());
			
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				Comparable columnKey = dataset.getColumnKey(itemIndex);
				DataPoint dataPoint = new DataPoint();
				Number value = dataset.getValue(seriesKey, columnKey);
				dataPoint.setY(value);
				String columnName = columnKey.toString();
				// The encoded form &comma; in a column key becomes a literal comma in the point
				// name; the pattern has no regex metacharacters, so replaceAll matches it
				// literally.
				columnName = columnName.replaceAll("&comma;", ",");
				dataPoint.setName(columnName);
				seriesModel.addData(dataPoint);
			}

			result.add(seriesModel);
		}
		
		return result;
	}

	/**
	 * Returns a list of series.
	 */
	private List<SeriesModel<DataPoint>> getBodyAsCoordinateSeries(DataPointMapper dataPointMapper) throws IOException {
		List<SeriesModel<DataPoint>> results = new ArrayList<>();
		XYDataBuilder xyDataBuilder = new XYDataBuilder();
		ChartReader chartReader = new ChartReader(xyDataBuilder);
		Reader reader = new StringReader(getBody());
		XYSeriesCollection dataSet = (XYSeriesCollection) chartReader.readDataset(reader);

		// gets the series one by one
		for (int i = 0; i < dataSet.getSeriesCount(); i++) {
			XYSeries xySeries = dataSet.getSeries(i);
			SeriesModel<DataPoint> seriesModel = new SeriesModel<>();
			seriesModel.setName(xySeries.getKey().toString());
			List coordinates = xySeries.getItems();
			
			// moves the coordinates from the series
			for (Object object : coordinates) {
				XYDataItem coordinate = (XYDataItem) object;
				DataPoint dataPoint = dataPointMapper.map(coordinate.getX(), coordinate.getY());
				seriesModel.addData(dataPoint);
			}
			
			results.add(seriesModel);
		}
		
		// sort dataPoint on x-axis
		for (SeriesModel seriesModel : results) {
			if (seriesModel.getData() != null) {
				Collections.sort(seriesModel.getData());
			}
		}
		
		return results;
	}

	public MetadataList getMetaData() throws IOException {
		XYDataBuilder xyDataBuilder = new XYDataBuilder();
		ChartReader chartReader = new ChartReader(xyDataBuilder);
		Reader reader = new StringReader(getBody());
		// The body is parsed only so the reader collects its metadata; the dataset returned here
		// is dropped, and the list is fetched afterwards.
		chartReader.readDataset(reader);
		return chartReader.getMetadataList();
	}

	/**
	 * Each item becomes a two-element array of the end x value then the end y value, kept in
	 * dataset order; unlike the coordinate series, nothing is sorted.
	 */
	public List<SeriesModel<Double[]>> getBodyAsTimeSeries() throws IOException {
		List<SeriesModel<Double[]>> result = new ArrayList<>();
		TimeSeriesBuilder timeDataBuilder = new TimeSeriesBuilder();
		ChartReader chartReader = new ChartReader(timeDataBuilder);
		Reader reader = new StringReader(getBody());
		TimeSeriesCollection dataset = (TimeSeriesCollection) chartReader.readDataset(reader);

		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			SeriesModel<Double[]> seriesModel = new SeriesModel<>();
			seriesModel.setName(dataset.getSeriesKey(i).toString());
			for (int j = 0; j < dataset.getItemCount(i); j++) {
				Double[] data = new Double[] { dataset.getEndXValue(i, j), dataset.getEndYValue(i, j) };
				seriesModel.addData(data);
			}
			result.add(seriesModel);
		}
		return result;
	}

	public Boolean getAutoWidth() {
		if (autoWidth == null) {
			autoWidth = getParameterAsBoolean(PARAM_AUTO_WIDTH, false);
		}
		
		return autoWidth;
	}

	public void setAutoWidth(Boolean autoWidth) {
		this.autoWidth = autoWidth;
	}
	
	public Boolean getAutoHeight() {
		if (autoHeight == null) {
			autoHeight = getParameterAsBoolean(PARAM_AUTO_HEIGHT, false);
		}
		
		return autoHeight;
	}

	public void setAutoHeight(Boolean autoHeight) {
		this.autoHeight = autoHeight;
	}

	/**
	 * Splits on commas and converts each part with ColorConverter.getRgbCode, dropping parts that
	 * resolve to no color, so "#00ff00,nosuchcolor" gives ["#00FF00"]. Parts are not trimmed, and
	 * an absent parameter leaves the result null.
	 */
	public List<String> getSeriesPaint() {
		if (seriesPaint == null) {
			String param = getParameter(PARAM_SERIESPAINT, null);
			if (param != null) {
				String[] colors = param.split(",");
				seriesPaint = new ArrayList<>();
				for (String color : colors) {
					String hexColor = ColorConverter.getRgbCode(color);
					if (hexColor != null) {
						seriesPaint.add(hexColor);
					}
				}
			}
		}
		
		return seriesPaint;
	}

	public void setSeriesPaint(List<String> seriesPaint) {
		this.seriesPaint = seriesPaint;
	}

	/**
	 * The minimum, maximum and both breakpoints default to 0 when absent or not an integer.
	 */
	public Integer getMinimun() {
		if (minimun == null) {
			minimun = getParameterAsInteger(PARAM_MINIMUM, 0);
		}
		
		return minimun;
	}

	public void setMinimun(Integer minimun) {
		this.minimun = minimun;
	}

	public Integer getMaximum() {
		if (maximum == null) {
			maximum = getParameterAsInteger(PARAM_MAXIMUM, 0);
		}

		return maximum;
	}

	public void setMaximum(Integer maximum) {
		this.maximum = maximum;
	}

	public Integer getBreakpoint1() {
		if (breakpoint1 == null) {
			breakpoint1 = getParameterAsInteger(PARAM_BREAKPOINT1, 0);
		}
		
		return breakpoint1;
	}

	public void setBreakpoint1(Integer breakpoint1) {
		this.breakpoint1 = breakpoint1;
	}

	public Integer getBreakpoint2() {
		if (breakpoint2 == null) {
			breakpoint2 = getParameterAsInteger(PARAM_BREAKPOINT2, 0);
		}
		
		return breakpoint2;
	}

	public void setBreakpoint2(Integer breakpoint2) {
		this.breakpoint2 = breakpoint2;
	}

	public String getDateformat() {
		if (dateformat == null) {
			dateformat = getParameter(PARAM_DATEFORMAT, null);
		}
		
		return dateformat;
	}

	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}

	public String getFormat() {
		if (format == null) {
			format = getParameter(PARAM_FORMAT, null);
		}
		
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Double getValue() {
		if (value == null) {
			// Reads the raw map value, skipping trimming and entity replacement, and falls back to
			// 0.0 when Common.tryToCreateDouble yields null.
			value = Common.tryToCreateDouble(String.valueOf(parameters.get(PARAM_VALUE)));
			if (value == null) {
				value = 0.0;
			}
		}
		
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public List<Float> getPositions() {
		if (positions == null) {
			positions = new ArrayList<>();
			// Splits on commas and parses each part with Float.valueOf, so "0.25,0.5" gives [0.25,
			// 0.5].
			String[] positionsTokens = String.valueOf(getParameter(PARAM_POSITIONS, null)).split(",");
			for (String position : positionsTokens) {
				positions.add(Float.valueOf(position));
			}
		}

		return positions;
	}

	public void setPositions(List<Float> positions) {
		this.positions = positions;
	}

	public String getName() {
		if (name == null) {
			// With an empty default, getParameter never returns null here, so the field is set on
			// the first call and later calls do not read the map again.
			name = String.valueOf(getParameter(PARAM_NAME, ""));
		}

		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValueLabel() {
		if (valueLabel == null) {
			// The value label is in SKIP_CONVERSION, so it is only trimmed, not entity-converted.
			valueLabel = String.valueOf(getParameter(PARAM_VALUE_LABEL, ""));
		}

		return valueLabel;
	}

	public void setValueLabel(String valueLabel) {
		this.valueLabel = valueLabel;
	}

}
