package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Every field is nullable and NON_NULL, so a TooltipModel with nothing set serializes as an empty
 * object.
 */
public class TooltipModel {

	/**
	 * The HTML of the point's line in the tooltip.
	 */
	@JsonInclude(Include.NON_NULL)
	private String pointFormat;

	/**
	 * Enable or disable the tooltip.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean enabled;

	/**
	 * headerFormat and pointFormat are independent; either can be set without the other, and unset
	 * ones are omitted.
	 */
	@JsonInclude(Include.NON_NULL)
	private String headerFormat;

	/**
	 * Whether to use a shared tooltip for all data points.
	 * By default the tooltip is displayed when user hover over a datapoint.
	 */
	@JsonInclude(Include.NON_NULL)
	private Boolean shared;

	/**
	 * Implement the tooltip with custom formatter.
	 */
	@JsonInclude(Include.NON_NULL)
	private String formatter;

	@JsonInclude(Include.NON_NULL)
	private String valueSuffix;

	/**
	 * @return the headerFormat
	 */
	public String getHeaderFormat() {
		return headerFormat;
	}

	/**
	 * @param headerFormat
	 *            the headerFormat to set
	 */
	public void setHeaderFormat(String headerFormat) {
		this.headerFormat = headerFormat;
	}

	
	/**
	 * @return the shared
	 */
	public Boolean getShared() {
		return shared;
	}

	/**
	 * @param shared the shared to set
	 */
	public void setShared(Boolean shared) {
		this.shared = shared;
	}

	/**
	 * @return the pointFormat
	 */
	public String getPointFormat() {
		return pointFormat;
	}

	/**
	 * @param pointFormat
	 *            the pointFormat to set
	 */
	public void setPointFormat(String pointFormat) {
		this.pointFormat = pointFormat;
	}

	/**
	 * @return the enabled
	 */
	public Boolean getEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The formatter is held as a String, so Jackson writes it as a quoted string, not as a
	 * function.
	 */
	public String getFormatter() {
		return formatter;
	}

	/**
	 * @param formatter the formatter to set
	 */
	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	/**
	 * @return the valueSuffix
	 */
	public String getValueSuffix() {
		return valueSuffix;
	}

	/**
	 * @param valueSuffix the valueSuffix to set
	 */
	public void setValueSuffix(String valueSuffix) {
		this.valueSuffix = valueSuffix;
	}
}
