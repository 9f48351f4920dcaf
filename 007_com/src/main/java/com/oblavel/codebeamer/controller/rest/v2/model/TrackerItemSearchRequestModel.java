package com.oblavel.codebeamer.controller.rest.v2.model;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * A cbQL search for tracker items, with paging (pages start at 1).
 */
@Schema(name = "TrackerItemSearchRequest")
public class TrackerItemSearchRequestModel {

	@Schema(description = "Number of the page, starting at 1")
	@Min(value = 1, message = "page must be at least 1")
	private Integer page = Integer.valueOf(1);

	@Schema(description = "Size of the page")
	@Min(value = 1, message = "pageSize must be at least 1")
	private Integer pageSize = Integer.valueOf(25);

	@Schema(description = "cbQL query string")
	@NotNull(message = "queryString is required")
	private String queryString;

	@Schema(description = "ID of the baseline the items are taken from")
	private Integer baselineId;

	public TrackerItemSearchRequestModel() {
	}

	/**
	 * Unlike the no-argument constructor, this one applies no defaults, so a null page or pageSize
	 * stays null.
	 */
	public TrackerItemSearchRequestModel(Integer baselineId, Integer page, Integer pageSize, String queryString) {
		this.baselineId = baselineId;
		this.page = page;
		this.pageSize = pageSize;
		this.queryString = queryString;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}
}
