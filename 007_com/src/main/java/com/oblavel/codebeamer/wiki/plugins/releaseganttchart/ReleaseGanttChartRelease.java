/*
 * Holds one row of the release Gantt chart. Each row has its own id, a release id and a parent id.
 * It also carries the name, the planned and actual dates as strings, a background color, a release
 * method id, item counts, progress and four flags. Values are set through setters and read through
 * getters. The plugin reads isVirtualLength to collect the releasesWithNoDates list.
 */
package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import java.io.Serializable;

public class ReleaseGanttChartRelease implements Serializable {
	
	private Integer id;
	
	private Integer releaseId;
	
	private Integer parentId;
	
	private String releaseName;
	
	/**
	 * Dates are kept as preformatted strings. The class does not parse or check them.
	 */
	private String plannedStartDate;
	
	private String plannedEndDate;
	
	/**
	 * Starts as an empty string rather than null, unlike the planned dates, which stay null until
	 * they are set.
	 */
	private String actualReleaseDate = "";
	
	private String issueBgColor;
	
	/**
	 * Defaults to -1 and not null. Code that reads it can treat -1 as unset.
	 */
	private Integer releaseMethodId = -1;
	
	/**
	 * Both counts start at 0, so a row with no items set reads 0 instead of null. Progress has no
	 * default and stays null until it is set.
	 */
	private Integer allItemsCount = 0;
	
	private Integer resolvedOrClosedItemsCount = 0;
	
	private Float progress;
	
	private boolean referenceRelease;
	
	private boolean sprint;
	
	private boolean readOnly;
	
	/**
	 * The plugin lists every row with this flag true under releasesWithNoDates in the chart model.
	 */
	private boolean virtualLength;
	
	public Integer getId() {
		return id;
	}	
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public String getReleaseName() {
		return releaseName;
	}

	public void setReleaseName(String releaseName) {
		this.releaseName = releaseName;
	}

	public String getPlannedStartDate() {
		return plannedStartDate;
	}

	public void setPlannedStartDate(String plannedStartDate) {
		this.plannedStartDate = plannedStartDate;
	}

	public String getPlannedEndDate() {
		return plannedEndDate;
	}

	public void setPlannedEndDate(String plannedEndDate) {
		this.plannedEndDate = plannedEndDate;
	}

	public String getActualReleaseDate() {
		return actualReleaseDate;
	}

	public void setActualReleaseDate(String actualReleaseDate) {
		this.actualReleaseDate = actualReleaseDate;
	}

	public Float getProgress() {
		return progress;
	}

	public void setProgress(Float progress) {
		this.progress = progress;
	}

	public Integer getAllItemsCount() {
		return allItemsCount;
	}

	public void setAllItemsCount(Integer allItemsCount) {
		this.allItemsCount = allItemsCount;
	}

	public Integer getResolvedOrClosedItemsCount() {
		return resolvedOrClosedItemsCount;
	}

	public void setResolvedOrClosedItemsCount(Integer resolvedOrClosedItemsCount) {
		this.resolvedOrClosedItemsCount = resolvedOrClosedItemsCount;
	}

	public boolean isReferenceRelease() {
		return referenceRelease;
	}

	public void setReferenceRelease(boolean referenceRelease) {
		this.referenceRelease = referenceRelease;
	}

	public String getIssueBgColor() {
		return issueBgColor;
	}

	public void setIssueBgColor(String issueBgColor) {
		this.issueBgColor = issueBgColor;
	}

	public Integer getReleaseMethodId() {
		return releaseMethodId;
	}

	public void setReleaseMethodId(Integer releaseMethodId) {
		this.releaseMethodId = releaseMethodId;
	}

	public boolean isSprint() {
		return sprint;
	}

	public void setSprint(boolean sprint) {
		this.sprint = sprint;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isVirtualLength() {
		return virtualLength;
	}

	public void setVirtualLength(boolean virtualLegth) {
		this.virtualLength = virtualLegth;
	}

}
