/*
 * Search request that adds four option flags to the base one: an image map, base64 image data,
 * references and branch items. With the no-argument constructor every flag starts false. The full
 * constructor stores its arguments as given, so a null argument leaves that flag null. The readers
 * are named after the flags with no get prefix, and the setters return this so calls can be
 * chained.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemSearchRequestModel;

public class TordevelTrackerItemSearchRequestModel extends TrackerItemSearchRequestModel {
	private Boolean generateImageMap = false;
	private Boolean addBase64ImageData = false;
	private Boolean addReferences = false;
	private Boolean showBranchItems = false;

	public TordevelTrackerItemSearchRequestModel(Integer baselineId, Integer page, Integer pageSize, String queryString, Boolean generateImageMap, Boolean addBase64ImageData, Boolean addReferences, Boolean showBranchItems) {
		// Baseline, page, page size and query go to the base request unchanged.
		super(baselineId, page, pageSize, queryString);
		this.generateImageMap = generateImageMap;
		this.addBase64ImageData = addBase64ImageData;
		this.addReferences = addReferences;
		this.showBranchItems = showBranchItems;
	}

	public TordevelTrackerItemSearchRequestModel() {
	}

	public Boolean generateImageMap() {
		return generateImageMap;
	}

	/**
	 * Returns this, so for example new
	 * TordevelTrackerItemSearchRequestModel().setAddReferences(true).setShowBranchItems(true)
	 * builds a request in one expression.
	 */
	public TordevelTrackerItemSearchRequestModel setGenerateImageMap(Boolean generateImageMap) {
		this.generateImageMap = generateImageMap;
		return this;
	}

	public Boolean addBase64ImageData() {
		return addBase64ImageData;
	}

	public TordevelTrackerItemSearchRequestModel setAddBase64ImageData(Boolean addBase64ImageData) {
		this.addBase64ImageData = addBase64ImageData;
		return this;
	}

	public Boolean addReferences() {
		return addReferences;
	}

	public TordevelTrackerItemSearchRequestModel setAddReferences(Boolean addReferences) {
		this.addReferences = addReferences;
		return this;
	}

	public Boolean showBranchItems() {
		return showBranchItems;
	}

	public TordevelTrackerItemSearchRequestModel setShowBranchItems(Boolean showBranchItems) {
		this.showBranchItems = showBranchItems;
		return this;
	}
}
