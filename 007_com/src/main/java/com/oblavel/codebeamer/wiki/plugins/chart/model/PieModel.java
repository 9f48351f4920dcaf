package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Represents the plotOptions attributes of a series
 * 
 * 
 * 
 */
public class PieModel extends AbstractChartModel {

	/**
	 * Primitive with no NON_NULL rule, so allowPointSelect is always written, false unless set.
	 */
	private boolean allowPointSelect = false;

	/**
	 * cursor has no NON_NULL rule, so an unset cursor may be written as null.
	 */
	private String cursor;

	@JsonInclude(Include.NON_NULL)
	private DataLabelModel dataLabels;

	/**
	 * The depth of the pie for 3D charts.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer depth;

	/**
	 * Whether to display this particular series or series type in the legend. Standalone series are always shown in the legend, regardless
	 * of this setting.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean showInLegend;

	/**
	 * @return the allowPointSelect
	 */
	public boolean isAllowPointSelect() {
		return allowPointSelect;
	}

	/**
	 * @param allowPointSelect
	 *            the allowPointSelect to set
	 */
	public void setAllowPointSelect(boolean allowPointSelect) {
		this.allowPointSelect = allowPointSelect;
	}

	/**
	 * @return the cursor
	 */
	public String getCursor() {
		return cursor;
	}

	/**
	 * @param cursor
	 *            the cursor to set
	 */
	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	/**
	 * @return the depth
	 */
	public Integer getDepth() {
		return depth;
	}

	/**
	 * @param depth
	 *            the depth to set
	 */
	public void setDepth(Integer depth) {
		this.depth = depth;
	}

	/**
	 * @return the showInLegend
	 */
	public Boolean getShowInLegend() {
		return showInLegend;
	}

	/**
	 * @param showInLegend
	 *            showInLegend to set
	 */
	public void setShowInLegend(Boolean showInLegend) {
		// Passing null omits showInLegend from the JSON instead of writing false.
		this.showInLegend = showInLegend;
	}

}
