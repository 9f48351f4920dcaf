package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * A node of a directory (outline) tree: an object of a type (directory, document, tracker item,
 * ...) with its parent node and project.
 */
public class DirectoryDto extends NamedDto {

	/** The type id of tracker items. */
	public static final int TRACKER_ITEM_TYPE = 9;

	private int type;
	private Integer parentId;
	private Integer projectId;
	private boolean deleted;
	private int deletedLevel;
	private String path;
	private Integer version;

	public DirectoryDto() {
	}

	public DirectoryDto(Integer id, String name) {
		super(id, name);
	}

	/**
	 * Copies id and name; the directory settings only from another DirectoryDto.
	 */
	public DirectoryDto(NamedDto dto) {
		super(dto);
		// A plain NamedDto leaves type 0, the ids null and deleted false.
		if (dto instanceof DirectoryDto) {
			DirectoryDto dir = (DirectoryDto) dto;
			this.type = dir.type;
			this.parentId = dir.parentId;
			this.projectId = dir.projectId;
			this.deleted = dir.deleted;
			this.deletedLevel = dir.deletedLevel;
			this.path = dir.path;
			this.version = dir.version;
		}
	}

	public DirectoryDto(DirectoryDto dir) {
		// The cast picks the NamedDto constructor; this(dir) would call this same constructor and
		// is not allowed.
		this((NamedDto) dir);
	}

	/**
	 * A node for the given tracker item, under the item's parent.
	 */
	public DirectoryDto(TrackerItemDto item) {
		// Only type, parent, project and deleted are taken from the item; deletedLevel, path and
		// version stay unset.
		super(item);
		if (item != null) {
			IdentifiableDto parent = item.getParent();
			this.type = TRACKER_ITEM_TYPE;
			// An item without a parent gives a node with a null parentId.
			this.parentId = parent != null ? parent.getId() : null;
			this.projectId = item.getProject() != null ? item.getProject().getId() : null;
			// Set directly, so deletedLevel stays 0 even for a deleted item.
			this.deleted = item.isDeleted();
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return whether this node is an object of the given type
	 */
	public boolean isA(int type) {
		// Exact match on the type id.
		return this.type == type;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public int getDeletedLevel() {
		return deletedLevel;
	}

	/**
	 * Sets the deleted level: any positive level marks the node deleted.
	 */
	public void setDeletedLevel(int deletedLevel) {
		this.deletedLevel = deletedLevel;
		// Zero or a negative level clears deleted; setDeleted does not touch the level, so the two
		// can differ.
		this.deleted = deletedLevel > 0;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
}
