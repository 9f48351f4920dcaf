package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;

/**
 * An access control group: the group of an object (objectId) of a type (typeId), within a project
 * and under a parent group.
 */
public class GroupDto extends NamedDto implements ReferenceHolderDto<ReferenceDto> {

	/** Id of a group that is not stored (yet). */
	public static final Integer UNSET_ID = Integer.valueOf(-1);

	/** The group of the user accounts (the whole system). */
	public static final GroupDto ACCOUNT_GROUP = new ReadOnlyGroupDto(new GroupDto(Integer.valueOf(1), Integer.valueOf(1), null));

	private Integer typeId;
	private Integer objectId;
	private Integer projectId;
	private Integer parentId;
	private ReferenceDto reference;

	public GroupDto() {
	}

	public GroupDto(Integer id) {
		super(id);
	}

	public GroupDto(Integer id, Integer typeId, Integer objectId) {
		// The shorter constructors leave projectId and parentId null.
		this(id, typeId, objectId, null, null);
	}

	public GroupDto(Integer id, Integer typeId, Integer objectId, Integer projectId) {
		this(id, typeId, objectId, projectId, null);
	}

	public GroupDto(Integer id, Integer typeId, Integer objectId, Integer projectId, Integer parentId) {
		super(id);
		this.typeId = typeId;
		this.objectId = objectId;
		this.projectId = projectId;
		this.parentId = parentId;
	}

	/**
	 * A null source leaves all fields null.
	 */
	public GroupDto(GroupDto other) {
		super(other);
		if (other != null) {
			this.typeId = other.typeId;
			this.objectId = other.objectId;
			this.projectId = other.projectId;
			this.parentId = other.parentId;
			// The reference is shared with the source, not copied.
			this.reference = other.reference;
		}
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	@Override
	public ReferenceDto getReference() {
		return reference;
	}

	public void setReference(ReferenceDto reference) {
		this.reference = reference;
	}

	/**
	 * Groups are equal when id, type and object are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof GroupDto) {
			GroupDto other = (GroupDto) obj;
			// projectId, parentId, reference and name are not compared, so groups differing only
			// in those are equal.
			return compareInteger(getId(), other.getId()) == 0 && compareInteger(typeId, other.typeId) == 0
					&& compareInteger(objectId, other.objectId) == 0;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields equals compares, so equal groups hash alike; a null
		// typeId or objectId adds 0.
		return IdentifiableDto.hashCode(this) ^ (typeId != null ? typeId.hashCode() : 0) ^ (objectId != null ? objectId.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Id 7, type 1, object 3 give "[7] 1-3".
		return "[" + getId() + "] " + typeId + "-" + objectId;
	}
}
