/*
 * Stores two item ids and the incoming references of each, side by side, for comparison; it only
 * keeps what its constructors and setters are given.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.List;

/**
 * DTO for collect diffs between two branches for the incoming references.
 */
public class BranchIncomingReferenceDiffDto implements BaseDto {

	private Integer fromId;

	/**
	 * The two-id constructor leaves this list and toReferences null until a setter fills them, so
	 * readers should expect null.
	 */
	private List<BranchReferenceDto> fromReferences;

	private Integer toId;

	private List<BranchReferenceDto> toReferences;

	/**
	 * Leaves every field null; values arrive through the setters.
	 */
	public BranchIncomingReferenceDiffDto() {

	}

	/**
	 * @param fromId branch master item id
	 * @param toId branch item id
	 */
	public BranchIncomingReferenceDiffDto(Integer fromId, Integer toId) {
		super();
		this.fromId = fromId;
		this.toId = toId;
	}

	/**
	 * Both lists are kept as the same objects the caller passed, so later changes to them show
	 * through the getters.
	 */
	public BranchIncomingReferenceDiffDto(Integer fromId, List<BranchReferenceDto> fromReferences, Integer toId,
			List<BranchReferenceDto> toReferences) {
		super();
		this.fromId = fromId;
		this.toId = toId;
		this.fromReferences = fromReferences;
		this.toReferences = toReferences;
	}

	public Integer getFromId() {
		return fromId;
	}

	public void setFromId(Integer fromId) {
		this.fromId = fromId;
	}

	public Integer getToId() {
		return toId;
	}

	public void setToId(Integer toId) {
		this.toId = toId;
	}

	public List<BranchReferenceDto> getFromReferences() {
		return fromReferences;
	}

	public void setFromReferences(List<BranchReferenceDto> fromReferences) {
		this.fromReferences = fromReferences;
	}

	public List<BranchReferenceDto> getToReferences() {
		return toReferences;
	}

	public void setToReferences(List<BranchReferenceDto> toReferences) {
		this.toReferences = toReferences;
	}
}
