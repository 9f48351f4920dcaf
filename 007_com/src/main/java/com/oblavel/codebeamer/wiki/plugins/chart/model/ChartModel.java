package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Options of the chart area itself. Every field is nullable and left out of the JSON while null.
 */
public class ChartModel {

	/**
	 * The default series type.
	 */
	@JsonInclude(Include.NON_NULL)
	private ChartType type;

	/**
	 * Draws the chart on polar coordinates.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean polar;

	@JsonInclude(Include.NON_NULL)
	private Boolean alignTicks;

	/**
	 * Null sizes are left out of the JSON, leaving them to the chart library.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer height;

	@JsonInclude(Include.NON_NULL)
	private Integer width;

	/**
	 * Margin, border and spacing values are also omitted while null, so only the ones set override
	 * the library's defaults.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer marginBottom;

	@JsonInclude(Include.NON_NULL)
	private Integer plotBorderWidth;

	@JsonInclude(Include.NON_NULL)
	private Integer spacingBottom;

	@JsonInclude(Include.NON_NULL)
	private Integer spacingLeft;

	@JsonInclude(Include.NON_NULL)
	private Options3dModel options3d;

	@JsonInclude(Include.NON_NULL)
	private StyleModel style;

	public ChartType getType() {
		return type;
	}

	public void setType(ChartType type) {
		this.type = type;
	}

	public Boolean getPolar() {
		return polar;
	}

	public void setPolar(Boolean polar) {
		this.polar = polar;
	}

	public Boolean getAlignTicks() {
		return alignTicks;
	}

	public void setAlignTicks(Boolean alignTicks) {
		this.alignTicks = alignTicks;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(Integer marginBottom) {
		this.marginBottom = marginBottom;
	}

	public Integer getPlotBorderWidth() {
		return plotBorderWidth;
	}

	public void setPlotBorderWidth(Integer plotBorderWidth) {
		this.plotBorderWidth = plotBorderWidth;
	}

	public Integer getSpacingBottom() {
		return spacingBottom;
	}

	public void setSpacingBottom(Integer spacingBottom) {
		this.spacingBottom = spacingBottom;
	}

	public Integer getSpacingLeft() {
		return spacingLeft;
	}

	public void setSpacingLeft(Integer spacingLeft) {
		this.spacingLeft = spacingLeft;
	}

	public Options3dModel getOptions3d() {
		return options3d;
	}

	public void setOptions3d(Options3dModel options3d) {
		this.options3d = options3d;
	}

	public StyleModel getStyle() {
		return style;
	}

	public void setStyle(StyleModel style) {
		this.style = style;
	}
}
