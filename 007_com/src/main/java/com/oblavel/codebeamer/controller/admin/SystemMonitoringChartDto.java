package com.oblavel.codebeamer.controller.admin;

/**
 * One chart of the system monitoring page: its (localized) title and its series as JSON.
 */
public class SystemMonitoringChartDto {

	private String title;
	/**
	 * The series is already serialized as JSON text; this class does not parse or check it.
	 */
	private String data;

	public SystemMonitoringChartDto(String title, String data) {
		this.title = title;
		this.data = data;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
