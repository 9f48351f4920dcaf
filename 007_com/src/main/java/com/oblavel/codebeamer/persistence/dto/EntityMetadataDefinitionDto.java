package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * The definition of an entity metadata (attribute): its key and the name shown to users.
 */
public class EntityMetadataDefinitionDto extends IdentifiableDto {

	/**
	 * The key names the metadata; the display name is only the text shown to users.
	 */
	private String key;
	private String displayName;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
