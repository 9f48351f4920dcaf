package com.oblavel.codebeamer.persistence.dto.base;

/**
 * Marker of DTOs that are indexed by the full text search.
 */
public interface IndexableDto extends BaseDto {
}
