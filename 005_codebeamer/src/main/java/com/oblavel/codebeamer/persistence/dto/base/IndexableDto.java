package com.oblavel.codebeamer.persistence.dto.base;

/**
 * Marker of DTOs that are indexed by the full text search.
 */
public interface IndexableDto extends BaseDto {

	/**
	 * @return whether the DTO is indexed already
	 */
	boolean isIndexed();

	/**
	 * Records the state that isIndexed() reports.
	 */
	void setIndexed(boolean indexed);
}
