package com.oblavel.codebeamer.controller.admin;

/**
 * Tooltip line of a garbage collection chart point: the collector name and its value.
 */
public class SystemMonitoringChartGcPayload {

	private String name;
	/**
	 * Held as text for the tooltip; no numeric value is kept here.
	 */
	private String value;

	public SystemMonitoringChartGcPayload(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
