/*
 * Holds one labelled piece of result metadata with a detail level, an optional owning DTO and a
 * sort position taken from an enum constant's ordinal.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.lang.StringUtils;

/**
 * Metadata associated by a SearchResultItem. Project-specific info, like date of submission, attached files etc.
 *
 */
public class SearchResultMeta implements Comparable<SearchResultMeta> {

	public static enum MetaDetailLevel {
		ESSENTIAL,
		BASIC,
		ADVANCED,
		DETAILED
	}
	private int ordinal = 0;
	private BaseDto owner = null;
	private String title;
	private String metadata;
	/**
	 * BASIC unless a constructor taking a detail level sets another.
	 */
	private MetaDetailLevel detailLevel = MetaDetailLevel.BASIC;

	/**
	 * A null enum leaves the position at 0, the same as any first constant.
	 */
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

	public BaseDto getOwner() {
		return owner;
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
	 * Null, empty or whitespace-only metadata such as "  " counts as invalid.
	 */
	public boolean isValid() {
		return StringUtils.trimToNull(metadata) != null;
	}

	@Override
	public int compareTo(SearchResultMeta o) {
		return (ordinal - o.ordinal);
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
}
