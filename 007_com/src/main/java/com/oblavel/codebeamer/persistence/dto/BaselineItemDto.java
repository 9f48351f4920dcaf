package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

/**
 * Represents an item of a baseline: <ul>
 * <li>reference to the tagged artifact</li>
 * <li>plus reference to the tag</li>
 * </ul>
 */
public class BaselineItemDto extends VersionReferenceDto<ArtifactDto> {

	public static final Integer TYPE_ID = 5;

	private Integer tagId;

	/** The backed up parentId of the artifact and not the parent id of the baseline item. */
	private Integer parentId;

	private int distance;

	public BaselineItemDto() {
		// The default constructor also carries TYPE_ID, matching the other constructor.
		super(TYPE_ID, null, null);
	}

	/**
	 * @param tagId may be null for "Current version" state
	 * @param artifact the tagged artifact
	 */
	public BaselineItemDto(Integer tagId, ArtifactDto artifact) {
		// A null artifact leaves both the reference and the version null.
		super(artifact, artifact != null ? artifact.getVersion() : null);
		setTypeId(TYPE_ID);
		this.tagId = tagId;
		if (artifact != null && artifact.getParent() != null) {
			// The parent id is taken from the artifact at construction; later changes to the
			// artifact's parent do not update it.
			parentId = artifact.getParent().getId();
		}
	}

	public Integer getTagId() {
		return tagId;
	}

	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public boolean isExternal() {
		// Any positive distance counts as external; zero, the default, does not.
		return distance > 0;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if ( ! (obj instanceof BaselineItemDto) ) {
			return false;
		}
		BaselineItemDto other = (BaselineItemDto) obj;
		// Two items equal only when their tag ids match (two nulls match) and the versioned
		// reference is equal too.
		return IdentifiableDto.compareInteger(getTagId(), other.getTagId()) == 0 && super.equals(other);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto#hashCode()
	 */
	@Override
	public int hashCode() {
		// A null tag contributes 0, so the hash matches equals for "Current version" items.
		return (tagId != null ? tagId.intValue() : 0) ^ super.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto#toString()
	 */
	@Override
	public String toString() {
		String ref = super.toString();
		StringBuilder buf = new StringBuilder(ref.length() + 12);
		// The tag id prints as "null" when it is absent.
		buf.append(ref).append("@").append(getTagId());
		return buf.toString();
	}

}
