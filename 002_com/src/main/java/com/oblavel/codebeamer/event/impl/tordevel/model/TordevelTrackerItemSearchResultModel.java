/*
 * JSON view of one page of search results. The base result's properties are lifted to the top
 * level, except its items, which are replaced by this class's list of TordevelTrackerItemModel. An
 * image map of string keys to string values sits next to them. Both the image map and the items
 * stay null until set.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemSearchResultModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

@Schema(name = "TordevelTrackerItemSearchResultModel", description = "One page of tracker items, with the images they reference.")
public class TordevelTrackerItemSearchResultModel {

	/**
	 * Leaving out the base items means only the list below is written under the items key.
	 */
	@JsonUnwrapped
	@JsonIgnoreProperties("items")
	TrackerItemSearchResultModel searchResultModel;

	private Map<String, String> imageMap;
	private List<TordevelTrackerItemModel> items;


	public Map<String, String> getImageMap() {
		return imageMap;
	}

	public void setImageMap(Map<String, String> imageMap) {
		this.imageMap = imageMap;
	}

	public TrackerItemSearchResultModel getSearchResultModel() {
		return searchResultModel;
	}

	public void setSearchResultModel(TrackerItemSearchResultModel searchResultModel) {
		this.searchResultModel = searchResultModel;
	}

	public List<TordevelTrackerItemModel> getItems() {
		return items;
	}

	public void setItems(List<TordevelTrackerItemModel> items) {
		this.items = items;
	}
}
