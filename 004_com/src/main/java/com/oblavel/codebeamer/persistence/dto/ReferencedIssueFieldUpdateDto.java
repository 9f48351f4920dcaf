/*
 * Carries a list of field updates to apply to referenced issues, plus the mode they are applied
 * in, on top of the inherited reference filter (reference type, flags and filter). The
 * constructors either build that filter from its parts or copy it from an existing filter. The
 * tracker, transition and from/to status ids are filled in only through setters.
 */
package com.oblavel.codebeamer.persistence.dto;

import java.util.List;

/**
 * DTO for the field updates to apply on referenced issues, with the mode they are applied in
 */
public class ReferencedIssueFieldUpdateDto extends TrackerItemReferenceFilterDto {
	/**
	 * Allowed values for mode. The default constructor leaves mode null, which matches none of
	 * them.
	 */
	public final static Integer DISABLED = Integer.valueOf(0);
	public final static Integer ASYNCHRON = Integer.valueOf(1);
	public final static Integer SYNCHRON = Integer.valueOf(2);
	private Integer trackerId;
	private Integer transitionId;
	private Integer fromStatusId;
	private Integer toStatusId;
	private List<TrackerLayoutLabelDto> fieldUpdates;
	private Integer mode;

	public ReferencedIssueFieldUpdateDto() {
		super();
	}

	/**
	 * Only the filter, the field updates and the mode are set here; the tracker, transition and
	 * status ids stay null.
	 */
	public ReferencedIssueFieldUpdateDto( String refType, Integer flags, Integer filter, 
			List<TrackerLayoutLabelDto> fieldUpdates, Integer mode) {
		super(refType, flags, filter);
		this.fieldUpdates = fieldUpdates;
		this.mode = mode;
	}

	/**
	 * The filter settings are copied from rif through the super constructor, while the
	 * fieldUpdates list is stored as the same reference that was passed in.
	 */
	public ReferencedIssueFieldUpdateDto( TrackerItemReferenceFilterDto rif, List<TrackerLayoutLabelDto> fieldUpdates, Integer mode) {
		super(rif);
		this.fieldUpdates = fieldUpdates;
		this.mode = mode;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId( Integer trackerId) {
		this.trackerId = trackerId;
	}

	public Integer getTransitionId() {
		return transitionId;
	}

	public void setTransitionId( Integer transitionId) {
		this.transitionId = transitionId;
	}

	public Integer getFromStatusId() {
		return fromStatusId;
	}

	public void setFromStatusId( Integer fromStatusId) {
		this.fromStatusId = fromStatusId;
	}

	public Integer getToStatusId() {
		return toStatusId;
	}

	public void setToStatusId( Integer toStatusId) {
		this.toStatusId = toStatusId;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode( Integer mode) {
		this.mode = mode;
	}

	public List<TrackerLayoutLabelDto> getFieldUpdates() {
		return fieldUpdates;
	}

	public void setFieldUpdates( List<TrackerLayoutLabelDto> fieldUpdates) {
		this.fieldUpdates = fieldUpdates;
	}
}
