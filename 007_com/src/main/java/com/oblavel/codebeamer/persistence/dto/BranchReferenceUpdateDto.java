package com.oblavel.codebeamer.persistence.dto;

/**
 * Dto for converting master to branch item reference.
 */
public class BranchReferenceUpdateDto {

	private Integer assocId;

	private Integer itemId;

	private Integer trackerId;

	private Integer masterItemId;

	private Integer targetId;

	/**
	 * @return the assocId
	 */
	public Integer getAssocId() {
		return assocId;
	}

	/**
	 * @param assocId the assocId to set
	 */
	public void setAssocId(Integer assocId) {
		this.assocId = assocId;
	}

	/**
	 * @return the itemId
	 */
	public Integer getItemId() {
		return itemId;
	}

	/**
	 * @param itemId the itemId to set
	 */
	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return the trackerId
	 */
	public Integer getTrackerId() {
		return trackerId;
	}

	/**
	 * @param trackerId the trackerId to set
	 */
	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	/**
	 * @return the masterItemId
	 */
	public Integer getMasterItemId() {
		return masterItemId;
	}

	/**
	 * @param masterItemId the masterItemId to set
	 */
	public void setMasterItemId(Integer masterItemId) {
		this.masterItemId = masterItemId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	public Integer getTargetId() {
		return targetId;
	}
}
