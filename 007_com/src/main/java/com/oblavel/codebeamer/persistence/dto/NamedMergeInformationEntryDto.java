package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * A named entry of the merge information (or merge chain) of a branch item.
 */
public class NamedMergeInformationEntryDto extends NamedDto {

	public NamedMergeInformationEntryDto() {
	}

	/**
	 * Adds no state of its own; the id and the name are all it holds.
	 */
	public NamedMergeInformationEntryDto(Integer id, String name) {
		super(id, name);
	}
}
