/*
 * Holds one labelled metadata row of a search result: its title, HTML value, detail level and an
 * optional owning DTO. It also holds a sort position taken from an enum constant's ordinal.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.lang.StringUtils;

/**
 * This helper class represents a metadata for a search result
 */
public class SearchResultMeta implements Comparable<SearchResultMeta> {
	public enum MetaDetailLevel {
		ESSENTIAL,
		BASIC,
		ADVANCED,
		DETAILED
	}


	/**
	 * Stays 0 when the constructor gets a null enum, so such a row sorts with the first constant.
	 */
	private int ordinal = 0;
	private BaseDto owner = null;
	private String title;
	private String metadata;
	private MetaDetailLevel detailLevel = MetaDetailLevel.BASIC;

	public SearchResultMeta(Enum ordinal, String title, String metadata) {
		if (ordinal != null) {
			this.ordinal = ordinal.ordinal();
		}
		this.title = title;
		this.metadata = metadata;
	}

	public SearchResultMeta(Enum ordinal, String title, String metadata, BaseDto owner) {
		this(ordinal, title, metadata);
		this.owner = owner;
	}

	public SearchResultMeta(Enum ordinal, String title, String metadata, MetaDetailLevel detailLevel) {
		this(ordinal, title, metadata);
		this.detailLevel = detailLevel;
	}

	public SearchResultMeta(Enum ordinal, String title, String metadata, MetaDetailLevel detailLevel, BaseDto owner) {
		this(ordinal, title, metadata, owner);
		this.detailLevel = detailLevel;
	}

	/**
	 * @return the owner
	 */
	public BaseDto getOwner() {
		return this.owner;
	}

	public String getTitle() {
		return title;
	}

	public String getMetadata() {
		return metadata;
	}

	public MetaDetailLevel getDetailLevel() {
		return detailLevel;
	}

	protected void setDetailLevel(MetaDetailLevel detailLevel) {
		this.detailLevel = detailLevel;
	}

	/**
	 * A row counts only if its value has non-whitespace text; null, "" and "  " are all invalid.
	 */
	public boolean isValid() {
		return StringUtils.trimToNull(metadata) != null;
	}

	/**
	 * Orders by sort position alone, e.g. 6 minus 0 puts a WIKILINK row after a CREATEDAT row. In
	 * a sorted set using this ordering, two rows with equal positions count as one, and the second
	 * add is dropped.
	 */
	public int compareTo(SearchResultMeta o) {
		return this.ordinal - o.ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}


}
