package com.oblavel.codebeamer.export.api.loader;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExportRequest  {

	private final String templatePath;
	private final String velocityLibPath;
	private final String exportFilePath;

	/** Target Project ID (See {@link #getMultiTracker()} */
	private final Integer projectId;
	/** Target Tracker ID (See {@link #getMultiTracker()} */
	private final Integer trackerId;
	/** Whether this is a multi-tracker export */
	private final Boolean multiTracker;
	/** Optional Baseline ID in project settings */
	private final Integer baselineId;
	/** Optional Baseline NAME in project settings */
	private final String baselineName;
	/** List of Export Item IDs (Tracker Item IDs or Wiki Document IDs) */
	private final List<Integer> itemIdList;
	/** List of IDs representing the Outline */
	private final List<String> outline;
	/** List of changed items' ID (Only for differential export) */
	private final List<Integer> changedItemIdList;
	/** Name of Export Author */
	private final String author;
	/** Codebeamer hostname or server IP */
	private final String cbUrl;
	/** Callback URLs */
	private final CbExportCallbackUrls cbExportCallbackUrls;
	/** Exporting options */
	private final ExportOptions exportOptions;

	public ExportRequest(
			String templatePath,
			String velocityLibPath,
			String exportFilePath,
			Integer projectId,
			Integer trackerId,
			Boolean multiTracker,
			Integer baselineId,
			String baselineName,
			List<Integer> itemIdList,
			List<String> outline,
			List<Integer> changedItemIdList,
			String author,
			String cbUrl,
			CbExportCallbackUrls cbExportCallbackUrls,
			ExportOptions exportOptions) {
		this.templatePath = templatePath;
		this.velocityLibPath = velocityLibPath;
		this.exportFilePath = exportFilePath;
		this.projectId = projectId;
		this.trackerId = trackerId;
		this.multiTracker = multiTracker;
		this.baselineId = baselineId;
		this.baselineName = baselineName;
		// Defensive copies: later changes to the caller's lists do not leak in, and getters hand
		// out read-only views. A null list throws NullPointerException here, so callers must pass
		// empty lists instead.
		this.itemIdList = Collections.unmodifiableList(new ArrayList<>(itemIdList));
		this.outline = Collections.unmodifiableList(new ArrayList<>(outline));
		this.changedItemIdList = Collections.unmodifiableList(new ArrayList<>(changedItemIdList));
		this.author = author;
		this.cbUrl = cbUrl;
		this.cbExportCallbackUrls = cbExportCallbackUrls;
		this.exportOptions = exportOptions;
	}

	/**
	 * Helper method to (re)create a subset-{@link ExportRequest} holding only items from {@link #getItemIdList()} between
	 * <code>[fromIndex .. toIndex)</code>
	 * 
	 * @return new {@link ExportRequest} object with selected partial {@link #itemIdList}.
	 * 
	 */
	public ExportRequest createSubRequest(int fromIndex, int toIndex) {
		// Only the item ID list is narrowed; outline and changed items stay whole in every
		// sub-request. subList throws IndexOutOfBoundsException unless 0 <= fromIndex <= toIndex
		// <= size. For 10 items, (0,4) and (4,10) split them without overlap; the constructor
		// copies the view, so the result does not depend on this request's list.
		return new ExportRequest(
				templatePath,
				velocityLibPath,
				exportFilePath,
				projectId,
				trackerId,
				multiTracker,
				baselineId,
				baselineName,
				itemIdList.subList(fromIndex, toIndex),
				outline,
				changedItemIdList,
				author,
				cbUrl,
				cbExportCallbackUrls,
				exportOptions);
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public String getVelocityLibPath() {
		return velocityLibPath;
	}

	public String getExportFilePath() {
		return exportFilePath;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public Boolean getMultiTracker() {
		return multiTracker;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public String getBaselineName() {
		return baselineName;
	}

	public List<Integer> getItemIdList() {
		return itemIdList;
	}

	public List<String> getOutline() {
		return outline;
	}

	public List<Integer> getChangedItemIdList() {
		return changedItemIdList;
	}

	public String getAuthor() {
		return author;
	}

	public String getCbUrl() {
		return cbUrl;
	}

	/**
	 * Plain concatenation: a cbUrl ending in "/" gives "//rest", and a null cbUrl gives
	 * "null/rest".
	 */
	public String getCbRestUrl() {
		return cbUrl + "/rest";
	}

	public CbExportCallbackUrls getCbExportCallbackUrls() {
		return cbExportCallbackUrls;
	}

	public ExportOptions getExportOptions() {
		return exportOptions;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("templatePath", templatePath)
				.add("velocityLibPath", velocityLibPath)
				.add("exportFilePath", exportFilePath)
				.add("projectId", projectId)
				.add("trackerId", trackerId)
				.add("multiTracker", multiTracker)
				.add("baselineId", baselineId)
				.add("baselineName", baselineName)
				.add("itemIdList", itemIdList)
				.add("outline", outline)
				.add("changedItemIdList", changedItemIdList)
				.add("author", author)
				.add("cbUrl", cbUrl)
				.add("cbExportCallbackUrls", cbExportCallbackUrls)
				.add("exportOptions", exportOptions)
				.toString();
	}

	/**
	 * Like {@link #toString()}, but leaves out the item, outline and changed item lists.
	 */
	public String toStringWithoutItems() {
		// Useful for logging large exports, where the ID lists can be long.
		return MoreObjects.toStringHelper(this)
				.add("templatePath", templatePath)
				.add("velocityLibPath", velocityLibPath)
				.add("exportFilePath", exportFilePath)
				.add("projectId", projectId)
				.add("trackerId", trackerId)
				.add("multiTracker", multiTracker)
				.add("baselineId", baselineId)
				.add("baselineName", baselineName)
				.add("author", author)
				.add("cbUrl", cbUrl)
				.add("cbExportCallbackUrls", cbExportCallbackUrls)
				.add("exportOptions", exportOptions)
				.toString();
	}
}
