package com.oblavel.codebeamer.controller.rest.v2.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * One page of tracker items found by a cbQL query: page number, page size, total number of
 * matches and the items of the page.
 */
@Schema(name = "TrackerItemSearchResult")
public class TrackerItemSearchResultModel {

	/**
	 * Every field starts null, and nothing here ties items to page, pageSize or total. The code
	 * that fills the result must keep them consistent.
	 */
	@Schema(description = "Number of the page")
	private Integer page;

	@Schema(description = "Size of the page")
	private Integer pageSize;

	@Schema(description = "Total number of tracker items found")
	private Integer total;

	@Schema(description = "Tracker items of the page")
	private List<TrackerItemModel> items;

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

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public List<TrackerItemModel> getItems() {
		return items;
	}

	public void setItems(List<TrackerItemModel> items) {
		this.items = items;
	}
}
