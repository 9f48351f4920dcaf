package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

/**
 * EntityReferenceDto
 * 
 * Special DTO to support ASSOCIATIONS: a reference from a field of the source entity to a target entity or URL.
 */
public class EntityReferenceDto<F extends ReferableDto, T extends ReferableDto> extends AssociationDto<F, T> {

	/**
	 * Leaves the ends unset for a caller to fill in later.
	 */
	public EntityReferenceDto() {

	}

	public EntityReferenceDto(ReferenceDto<? extends F> from, ReferenceDto<? extends T> to) {
		super(from, to);
	}

	public EntityReferenceDto(F from, Integer fieldId, T to) {
		super(from, to);
		setFieldId(fieldId);
	}

	public EntityReferenceDto(Integer id, F from, Integer fieldId, T to) {
		this(from, fieldId, to);
		setId(id);
	}

	public EntityReferenceDto(ReferenceDto<? extends F> from, Integer fieldId, ReferenceDto<? extends T> to) {
		super(from, to);
		setFieldId(fieldId);
	}

	public EntityReferenceDto(Integer id, ReferenceDto<? extends F> from, Integer fieldId, ReferenceDto<? extends T> to) {
		this(from, fieldId, to);
		setId(id);
	}

	/**
	 * Reference whose target is a URL instead of another entity, so no setTo call is made.
	 */
	public EntityReferenceDto(ReferenceDto<? extends F> from, String url) {
		setFrom(VersionReferenceDto.cast(from));
		setUrl(url);
	}

	/**
	 * Reference from a field whose target is a URL instead of another entity.
	 */
	public EntityReferenceDto(F from, Integer fieldId, String url) {
		setFrom(VersionReferenceDto.of(from));
		setFieldId(fieldId);
		setUrl(url);
	}
}
