package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

/**
 * Extended version reference type, which in addition supports to refer to
 * a specific tag order denoted by tag-id within a baseline.
 * Besides the version reference, an item may also hold the identifier
 * of the parent of the referenced artifact.
 * 
 */
public class BaselineItemDto extends VersionReferenceDto<ArtifactDto> {

	/**
	 * Default type for a baseline entry.
	 */
	public static final Integer TYPE_ID = 5;
	
	/** 
	 * tag sequence or order within a baseline.
	 */
	private Integer tagId;
	
	/**
	 * Parent reference of the referenced artifact.
	 */
	private Integer parentId;

	/**
	 * Defines if the referenced baseline item may be in
	 * another project scope.
	 */
	private boolean external;
	
	/**
	 * Creates new instance without initialized field values.
	 */
	public BaselineItemDto() {
		super(TYPE_ID, null, null);
	}
	
	/**
	 * Creates new instance with given parameters.
	 * 
	 * @param tagId		the baseline sequence position
	 * @param artifact  the referenced artifact; can be null
	 */
	public BaselineItemDto(Integer tagId, ArtifactDto artifact) {
		// The version is taken from the artifact at construction; a null artifact gives a null
		// version and leaves parentId null.
		super(artifact, artifact != null ? artifact.getVersion() : null);
		// The super constructor used here takes no type, so the baseline item type is set
		// afterwards.
		super.setTypeId(TYPE_ID);
		this.tagId = tagId;
		
		if (artifact != null && artifact.getParent() != null) {
			this.parentId = artifact.getParent().getId();
		}
	}
	
	/**
	 * Get the tag id.
	 * 
	 * @return tag sequence.
	 */
	public Integer getTagId() {
		return tagId;
	}
	
	/**
	 * Assigns the given tag id to this item. 
	 * 
	 * @param tagId tag-id to assign. can be null.
	 */
	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}
	
	/**
	 * Get a reference to the folder, task, or other artifact
	 * element, which is currently supposed to act as a parent
	 * item within this object.
	 * 
	 * @return parent identifier. May be null.
	 */
	public Integer getParentId() {
		return parentId;
	}

	/**
	 * Assigns a given reference identifier to be the parent
	 * reference of this item.
	 * 
	 * @param parentId identifier, which is supposed to be the parent
	 * of this item. Can be null.
	 */
	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}
	
	/**
	 * @return true if the referenced {@link ArtifactDto} may be in
     * another project scope. 
	 */
	public boolean isExternal() {
		return external;
	}
	
	/**
	 * @param external the referenced artifact is in another project scope
	 */
	public void setExternal(boolean external) {
		this.external = external;
	}
	
	/**
	 * Verifies for equality.
	 * 
	 * @param obj object to compare.
	 * @return <code>true</code> if the object is found to equal.
	 */
    @Override
    public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof BaselineItemDto) {
            BaselineItemDto other = (BaselineItemDto) obj;
            // Equality needs both an equal tag id and an equal inherited reference; two nulls
            // compare as equal tag ids.
            return IdentifiableDto.compareInteger(getTagId(), other.getTagId()) == 0
                    && super.equals(other);
        }
        
        return false;
    }
    
    /**
     * Builds hash code for this object.
     * 
     * @return hash code.
     */
    @Override
	public int hashCode() {
		// A null tag id hashes as 0, which matches equals treating two null tag ids as equal.
		int code = (this.tagId != null) ? this.tagId.intValue() : 0;
		return code ^ super.hashCode();
	}
    
	/**
	 * Get the string representation of this baseline item.
	 * 
	 * @return the string representation.
	 */
	@Override
	public String toString() {
		String ref = super.toString();
		// The extra 12 characters leave room for the '@' and a printed tag id, including "null".
		StringBuilder buf = new StringBuilder(ref.length()+12);
		buf.append(ref).append('@').append(getTagId());
		return buf.toString();
	}
}
