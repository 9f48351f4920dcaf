package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * DTO for node type related information.
 */
public class NodeDto extends IdentifiableDto {

	/** diagram tracker/link/node type */
	private int typeId;

	/** parent */
	private Integer parentId;

	/** project id. */
	private Integer projectId;

	/**
	 * DefaultConstructor.
	 */
	public NodeDto() {
		// nothing to do here
	}

	/**
	 * Constructor.
	 */
	public NodeDto(Integer id, Integer parentId, int typeId, Integer projectId) {
		super(id);
		this.typeId = typeId;
		this.parentId = parentId;
		this.projectId = projectId;
	}

	/**
	 * Copy-Constructor.
	 */
	public NodeDto(NodeDto node) {
		super(node);
		// A null source leaves typeId 0 and parentId and projectId null, after the super copy
		// constructor has been called with null.
		if (node != null) {
			this.typeId = node.getTypeId();
			this.parentId = node.getParentId();
			this.projectId = node.getProjectId();
		}
	}

	/**
	 * Getter for diagram tracker/link/node type.
	 */
	public int getTypeId() {
		return this.typeId;
	}

	/**
	 * Setter for diagram tracker/link/node type.
	 */
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public Integer getParentId() {
		return this.parentId;
	}

	/**
	 * Setter for parent id.
	 */
	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	/**
	 * Getter for project id.
	 */
	public Integer getProjectId() {
		return this.projectId;
	}

	/**
	 * Setter for project id.
	 */
	public void setProjectId(Integer id) {
		// Null, zero and negative ids are all stored as null, so getProjectId never returns a
		// non-positive value.
		this.projectId = ((id != null) && (id.intValue() > 0)) ? id : null;
	}

	/**
	 * Check equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof NodeDto) {
			// Equality is decided by the inherited two-argument equals, not by the fields declared
			// here.
			return equals(this, (NodeDto) obj);
		}
		return false;
	}
}
