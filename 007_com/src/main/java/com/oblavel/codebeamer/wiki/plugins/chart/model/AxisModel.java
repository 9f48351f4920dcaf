package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

/**
 * This object contains various information about the x and y axes of a panel.
 * 
 * 
 * 
 */
public class AxisModel {

	/**
	 * Fields marked NON_NULL are left out of the JSON while null, so only the options a caller
	 * sets appear in the output.
	 */
	@JsonInclude(Include.NON_NULL)
	private AxisType type;

	/**
	 * Always initialized and has no NON_NULL rule of its own, so a title object is written even
	 * when untouched; setting null writes an explicit null.
	 */
	private TitleModel title = new TitleModel();

	/**
	 * min and max are Integers, so fractional axis bounds cannot be expressed through this model.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer min;

	@JsonInclude(Include.NON_NULL)
	private Integer gridLineWidth;

	@JsonInclude(Include.NON_NULL)
	private Integer max;

	@JsonInclude(Include.NON_NULL)
	private Boolean opposite;

	@JsonInclude(Include.NON_NULL)
	private List<String> categories;

	@JsonInclude(Include.NON_NULL)
	private Integer tickInterval;

	@JsonInclude(Include.NON_NULL)
	private Boolean allowDecimals;

	/**
	 * Starts non-null, so labels are serialized by default; only setting null drops them from the
	 * JSON.
	 */
	@JsonInclude(Include.NON_NULL)
	private LabelModel labels = new LabelModel();

	@JsonInclude(Include.NON_NULL)
	private List<PlotBandModel> plotBands;

	/**
	 * Each inner list is a pair: an offset number first, then a color string, e.g. [0.5,
	 * "#ff0000"].
	 */
	@JsonInclude(Include.NON_NULL)
	private List<List<Object>> stops; // [offset:double, color:string]

	@JsonInclude(Include.NON_NULL)
	private String tickPosition;

	/**
	 * Explicit tick values, kept separate from tickInterval; each is written only when non-null,
	 * so both can appear together.
	 */
	@JsonInclude(Include.NON_NULL)
	private List<Integer> tickPositions;

	/**
	 * The pixel length of the minor tick marks.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer minorTickLength;

	/**
	 * @return the type
	 */
	public AxisType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(AxisType type) {
		this.type = type;
	}

	/**
	 * @return the title
	 */
	public TitleModel getTitle() {
		// Returns the stored instance, so changes made through the returned title alter this axis.
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(TitleModel title) {
		this.title = title;
	}

	/**
	 * @return the min
	 */
	public Integer getMin() {
		return min;
	}

	/**
	 * @param min
	 *            the min to set
	 */
	public void setMin(Integer min) {
		this.min = min;
	}

	/**
	 * @return the max
	 */
	public Integer getMax() {
		return max;
	}

	/**
	 * @param max
	 *            the max to set
	 */
	public void setMax(Integer max) {
		this.max = max;
	}

	/**
	 * @return the opposite
	 */
	public Boolean getOpposite() {
		return opposite;
	}

	/**
	 * @param opposite
	 *            the opposite to set
	 */
	public void setOpposite(Boolean opposite) {
		this.opposite = opposite;
	}

	/**
	 * @return the categories
	 */
	public List<String> getCategories() {
		return categories;
	}

	/**
	 * @param categories
	 *            the categories to set
	 */
	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	/**
	 * @return the tickInterval
	 */
	public Integer getTickInterval() {
		return tickInterval;
	}

	/**
	 * @param tickInterval
	 *            the tickInterval to set
	 */
	public void setTickInterval(Integer tickInterval) {
		this.tickInterval = tickInterval;
	}

	/**
	 * @return the allowDecimals
	 */
	public Boolean getAllowDecimals() {
		return allowDecimals;
	}

	/**
	 * @param allowDecimals
	 *            the allowDecimals to set
	 */
	public void setAllowDecimals(Boolean allowDecimals) {
		this.allowDecimals = allowDecimals;
	}

	/**
	 * @return the gridLineWidth
	 */
	public Integer getGridLineWidth() {
		return gridLineWidth;
	}

	/**
	 * @param gridLineWidth
	 *            the gridLineWidth to set
	 */
	public void setGridLineWidth(Integer gridLineWidth) {
		this.gridLineWidth = gridLineWidth;
	}

	/**
	 * @return the label
	 */
	public LabelModel getLabels() {
		return labels;
	}

	/**
	 * Passing null removes labels from the JSON, since the field is NON_NULL.
	 */
	public void setLabels(LabelModel labelModel) {
		this.labels = labelModel;

	}

	/**
	 * @return the plot bands
	 */
	public List<PlotBandModel> getPlotBands() {
		return plotBands;
	}

	/**
	 * @param plotBands
	 *            the plotbands
	 */
	public void setPlotBands(List<PlotBandModel> plotBands) {
		this.plotBands = plotBands;
	}

	/**
	 * @return the list of two element array (offset and color)
	 */
	public List<List<Object>> getStops() {
		return stops;
	}

	/**
	 * @param stops
	 *            the stops to set
	 */
	public void setStops(List<List<Object>> stops) {
		this.stops = stops;
	}

	public String getTickPosition() {
		return tickPosition;
	}

	public void setTickPosition(String tickPosition) {
		this.tickPosition = tickPosition;
	}

	public List<Integer> getTickPositions() {
		return tickPositions;
	}

	public void setTickPositions(List<Integer> tickPositions) {
		this.tickPositions = tickPositions;
	}

	public Integer getMinorTickLength() {
		return minorTickLength;
	}

	/**
	 * @param minorTickLength
	 *            the minorTickLength to set
	 */
	public void setMinorTickLength(Integer minorTickLength) {
		this.minorTickLength = minorTickLength;
	}

}
