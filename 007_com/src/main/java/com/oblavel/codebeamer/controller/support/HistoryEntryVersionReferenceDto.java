package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.utils.FancyDate;

/**
 * A baseline or branch shown next to the tracker item version (history entry) it refers to.
 * Entries are ordered by their date.
 */
public class HistoryEntryVersionReferenceDto implements Comparable<HistoryEntryVersionReferenceDto> {

	private final Integer itemId;
	private final String name;
	private final Integer version;
	private final Integer baselineId;
	private final String url;
	private final String ownerName;
	private final String ownerUrl;
	/**
	 * Display text only; ordering uses fancyDate, never this string.
	 */
	private final String date;
	private final String photoUrl;
	// Left out of the JSON form: the formatted date is there already
	private final transient FancyDate fancyDate;

	public HistoryEntryVersionReferenceDto(Integer itemId, String name, Integer version, Integer baselineId, String url,
			String ownerName, String ownerUrl, String date, String photoUrl, FancyDate fancyDate) {
		this.itemId = itemId;
		this.name = name;
		this.version = version;
		this.baselineId = baselineId;
		this.url = url;
		this.ownerName = ownerName;
		this.ownerUrl = ownerUrl;
		this.date = date;
		this.photoUrl = photoUrl;
		this.fancyDate = fancyDate;
	}

	public Integer getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public Integer getVersion() {
		return version;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public String getUrl() {
		return url;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getOwnerUrl() {
		return ownerUrl;
	}

	public String getDate() {
		return date;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public FancyDate getFancyDate() {
		return fancyDate;
	}

	/**
	 * Orders by date; entries without a date come first.
	 */
	@Override
	public int compareTo(HistoryEntryVersionReferenceDto other) {
		if (fancyDate == null || other.fancyDate == null) {
			// Worked cases: both dates null gives 0, only this one null gives -1, only the other
			// null gives 1.
			return fancyDate == null ? (other.fancyDate == null ? 0 : -1) : 1;
		}
		return fancyDate.compareTo(other.fancyDate);
	}
}
