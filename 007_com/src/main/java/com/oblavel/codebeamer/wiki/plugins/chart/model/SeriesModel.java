package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Configuration of a series.
 *
 *
 *
 */
public class SeriesModel<T> {

	/**
	 * Values for setStacking; the stacking field itself accepts any string, and null omits the
	 * option.
	 */
	public static final String NORMAL_STACKING = "normal";
	public static final String PERCENT_STACKING = "percent";

	/**
	 * Every field marked NON_NULL is left out of the series JSON while null.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer overshoot;

	@JsonInclude(Include.NON_NULL)
	private ChartType type;

	@JsonInclude(Include.NON_NULL)
	private String name;

	@JsonInclude(Include.NON_NULL)
	private String color;

	/**
	 * data has no NON_NULL rule and stays null until setData, addData or addAllData is called, so
	 * an empty series may be written with a null data entry.
	 */
	private List<T> data;

	@JsonInclude(Include.NON_NULL)
	private DashStyleType dashStyle;

	@JsonInclude(Include.NON_NULL)
	private MarkerModel marker;

	/**
	 * Paddings are Floats; null omits them rather than sending zero.
	 */
	@JsonInclude(Include.NON_NULL)
	private Float pointPadding;

    @JsonInclude(Include.NON_NULL)
    private Float groupPadding;

	/**
	 * Stacking options.
	 * Can be null, normal or percent.
	 * This option is valid for area and bar type.
	 */
	@JsonInclude(Include.NON_NULL)
	private String stacking;

	/**
	 * Whether to display this particular series or series type in the legend.
	 * Standalone series are always shown in the legend, regardless of this setting.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean showInLegend;

	@JsonInclude(Include.NON_NULL)
	private String fillColor;

	/**
	 * This option is useful if default order does not fulfill.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer index;

    @JsonInclude(Include.NON_NULL)
    private Boolean enableMouseTracking;

    @JsonInclude(Include.NON_NULL)
    private Integer yAxis;

    @JsonInclude(Include.NON_NULL)
    private DataLabelsModel dataLabels;

    /**
     * An id for the series. This can be used after render time to get a pointer to the series object through chart.get()
     */
    @JsonInclude(Include.NON_NULL)
    private String id;

	@JsonInclude(Include.NON_NULL)
	private TooltipModel tooltip;

	/**
	 * @return the type
	 */
	public ChartType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(ChartType type) {
		this.type = type;
	}

	/**
	 * @return the data
	 */
	public List<T> getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(List<T> data) {
		// Stores the caller's list as given; later addData and addAllData calls append to that
		// same list, so it must accept additions.
		this.data = data;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Creates the list on first use, then appends values in argument order. Called with no
	 * arguments on a null list, data becomes an empty list instead of staying null.
	 */
	public void addData(T... values) {
		if (data == null) {
			data = new LinkedList<>();
		}
		for (T value : values) {
			data.add(value);
		}
	}

	/**
	 * Same lazy creation as addData; an empty collection leaves an empty list, while a null
	 * collection makes addAll throw a NullPointerException.
	 */
	public void addAllData(Collection<T> values) {
		if (data == null) {
			data = new LinkedList<>();
		}
		data.addAll(values);
	}

	public DashStyleType getDashStyle() {
		return dashStyle;
	}

	public void setDashStyle(DashStyleType dashStyle) {
		this.dashStyle = dashStyle;
	}

	public MarkerModel getMarker() {
		return marker;
	}

	public void setMarker(MarkerModel marker) {
		this.marker = marker;
	}

	/**
	 * @return the pointPadding
	 */
	public Float getPointPadding() {
		return pointPadding;
	}

	/**
	 * @param pointPadding
	 *            the pointPadding to set
	 */
	public void setPointPadding(Float pointPadding) {
		this.pointPadding = pointPadding;
	}

    /**
     * @return groupPadding
     */
    public Float getGroupPadding() {
        return groupPadding;
    }

    /**
     * @param groupPadding the groupPadding to set
     */
    public void setGroupPadding(Float groupPadding) {
        this.groupPadding = groupPadding;
    }

	/**
	 * @return the stacking
	 */
	public String getStacking() {
		return stacking;
	}

	/**
	 * @param stacking
	 *            the stacking to set
	 */
	public void setStacking(String stacking) {
		this.stacking = stacking;
	}

	/**
	 * @return the showInLegend
	 */
	public Boolean getShowInLegend() {
		return showInLegend;
	}

	/**
	 * @param showInLegend
	 *            the showInLegend to set
	 */
	public void setShowInLegend(Boolean showInLegend) {
		this.showInLegend = showInLegend;
	}

	/**
	 * @return the fillColor
	 */
	public String getFillColor() {
		return fillColor;
	}

	/**
	 * @param fillColor
	 *            the fillColor to set
	 */
	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * @return the enableMouseTracking
	 */
	public Boolean getEnableMouseTracking() {
		return enableMouseTracking;
	}

	/**
	 * @param enableMouseTracking
	 *            the enableMouseTracking to set
	 */
	public void setEnableMouseTracking(Boolean enableMouseTracking) {
		this.enableMouseTracking = enableMouseTracking;
	}

	/**
	 * @return the yAxis
	 */
	public Integer getyAxis() {
		return yAxis;
	}

	/**
	 * @param yAxis
	 *            the yAxis to set
	 */
	public void setyAxis(Integer yAxis) {
		this.yAxis = yAxis;
	}

	/**
	 * @return the dataLabels
	 */
	public DataLabelsModel getDataLabels() {
		return dataLabels;
	}

	/**
	 * @param dataLabels
	 *            the dataLabels to set
	 */
	public void setDataLabels(DataLabelsModel dataLabels) {
		this.dataLabels = dataLabels;
	}

	public Integer getOvershoot() {
		return overshoot;
	}

	public void setOvershoot(Integer overshoot) {
		this.overshoot = overshoot;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the tooltip
	 */
	public TooltipModel getTooltip() {
		return tooltip;
	}

	/**
	 * @param tooltip
	 *            the tooltip to set
	 */
	public void setTooltip(TooltipModel tooltip) {
		this.tooltip = tooltip;
	}
}
