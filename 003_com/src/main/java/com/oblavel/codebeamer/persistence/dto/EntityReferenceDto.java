package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

/**
 * EntityReferenceDto
 * 
 * Special DTO to support ASSOCIATIONS
 */
public class EntityReferenceDto extends AbstractReferenceDto {

	/**
	 * Leaves the ends unset for a caller to fill in later.
	 */
	public EntityReferenceDto() {

	}

	public EntityReferenceDto(ReferenceDto from, ReferenceDto to) {
		setFrom(from);
		setTo(to);
	}

	/**
	 * Reference whose target is a URL instead of another entity, so no setTo call is made.
	 */
	public EntityReferenceDto(ReferenceDto from, String url) {
		setFrom(from);
		setUrl(url);
	}
}
