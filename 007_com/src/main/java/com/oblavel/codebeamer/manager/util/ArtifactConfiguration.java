/*
 * Carries an artifact and its optional binary content, adding the tracker item it belongs to and a
 * permission list. Both extras are set through chainable setters.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;

import java.util.List;

/**
 * Passes the attachment and some techical details of an requirement artifact in the system to an export
 * document formatter. 
 */
public class ArtifactConfiguration extends ArtifactPlusContent {

	private TrackerItemDto item;		// The actual Requirement or use case.
	private List<AccessPermissionDto> permissions;
	
	public ArtifactConfiguration(ArtifactDto artifact, BinaryStreamDto content) {
		super(artifact, content);
	}

	/**
	 * Builds the instance without content by passing null to the parent.
	 */
	public ArtifactConfiguration(ArtifactDto artifact) {
		super(artifact, null);
	}
	
	public TrackerItemDto getItem() {
		return item;
	}
	
	/**
	 * Returns this so calls can be chained, for example new
	 * ArtifactConfiguration(a).setItem(i).setPermissions(p).
	 */
	public ArtifactConfiguration setItem(TrackerItemDto item) {
		this.item= item;
		return this;
	}
	
	public List<AccessPermissionDto> getPermissions() {
		return permissions;
	}
	
	public ArtifactConfiguration setPermissions(List<AccessPermissionDto> permissions) {
		this.permissions= permissions;
		return this;
	}
	
	@Override
	public String toString() {
		// Yields "item: artifact" when an item is set, only the artifact text when it is not, and
		// the parent's text when there is no artifact.
		ArtifactDto artifact= getArtifact();
		if (artifact != null) {
			return item != null ? item.toString() + ": " + artifact.toString() : artifact.toString();
		} else {
			return super.toString();
		}
	}
	
}
