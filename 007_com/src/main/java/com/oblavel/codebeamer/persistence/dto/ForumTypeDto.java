package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * A kind of forum.
 */
public class ForumTypeDto extends NamedDto {



	/**
	 * Only the id and name from NamedDto.
	 */
	public ForumTypeDto() {
	}

}
