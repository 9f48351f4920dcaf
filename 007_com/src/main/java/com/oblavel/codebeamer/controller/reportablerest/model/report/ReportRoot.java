package com.oblavel.codebeamer.controller.reportablerest.model.report;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a report answer (or of the report schema): the report and the paging of its rows
 * (first row index, page size and total number of rows).
 */
@XmlRootElement(name = "reportRoot")
public class ReportRoot {

	private Report report = new Report();
	/**
	 * The paging values stay null until set, unlike the report, which starts empty. With startAt
	 * 50 and maxResults 25 this page holds rows 50 to 74 of total.
	 */
	private Integer startAt;
	private Integer maxResults;
	private Integer total;

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	public Integer getStartAt() {
		return startAt;
	}

	public void setStartAt(Integer startAt) {
		this.startAt = startAt;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}
}
