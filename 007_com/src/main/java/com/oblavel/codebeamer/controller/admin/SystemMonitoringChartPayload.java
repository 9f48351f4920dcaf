/*
 * Immutable value carrying two optional strings for a system monitoring chart, a tooltip and a
 * request id; the one-argument constructor leaves the request id null.
 */
package com.oblavel.codebeamer.controller.admin;

public class SystemMonitoringChartPayload {

	// optional: shown as tooltip
	private final String tooltip;

	// optional
	private final String requestId;

	public SystemMonitoringChartPayload(String tooltip) {
		this.tooltip = tooltip;
		this.requestId = null;
	}

	public SystemMonitoringChartPayload(String tooltip, String requestId) {
		this.tooltip = tooltip;
		this.requestId = requestId;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getRequestId() {
		return requestId;
	}
}
