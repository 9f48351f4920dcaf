package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The number of artifacts of a type.
 */
public class ArtifactTypeCountDto implements BaseDto {

	/**
	 * Primitive ints, so unset values read as 0, never null.
	 */
	private int typeId;
	private int count;

	public ArtifactTypeCountDto() {
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
