/*
 * JSON view of one item linked through traceability. It carries the item's id, name, HTML
 * description, project, tracker, creator and last modifier with their times, two suspect flags, an
 * association id and field values. The only constructor reads a TraceabilityReferenceWrapperDto
 * and takes the HTML description and field values from the caller. associationId is not filled
 * there and stays null until setAssociationId is called.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;

import java.util.Date;

public class TordevelTrackerItemReferenceModel {
	private Integer id;
	private String descriptionHtml;
	private String name;
	private ProjectReferenceModel project;
	/**
	 * Built from the wrapper's tracker, with the same color, icon and type details used for full
	 * items.
	 */
	private TordevelTrackerReferenceModel tracker;
	/**
	 * Written as text in UTC with offset, matching TordevelTrackerItemModel.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date modifiedAt;
	private UserReferenceModel modifiedBy;
	/**
	 * Uses the same UTC text format as modifiedAt.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date createdAt;
	private UserReferenceModel createdBy;
	/**
	 * Boxed, so null means the flag was never set. The constructor copies both flags from the
	 * wrapper's reference data.
	 */
	private Boolean suspected;
	private Boolean propagatingSuspects;
	private String associationId;
	private TordevelFieldValuesModel fieldValues;



	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDescriptionHtml() {
		return descriptionHtml;
	}

	public void setDescriptionHtml(String descriptionHtml) {
		this.descriptionHtml = descriptionHtml;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProjectReferenceModel getProject() {
		return project;
	}

	public void setProject(ProjectReferenceModel project) {
		this.project = project;
	}

	public TordevelTrackerReferenceModel getTracker() {
		return tracker;
	}

	public void setTracker(TordevelTrackerReferenceModel tracker) {
		this.tracker = tracker;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public UserReferenceModel getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UserReferenceModel modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public UserReferenceModel getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserReferenceModel createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Returns the boxed value, which is null if never set. Unboxing it in a condition then throws
	 * NullPointerException.
	 */
	public Boolean isSuspected() {
		return suspected;
	}

	public void setSuspected(Boolean suspected) {
		this.suspected = suspected;
	}

	/**
	 * Same null rule as isSuspected.
	 */
	public Boolean isPropagatingSuspects() {
		return propagatingSuspects;
	}

	public void setPropagatingSuspects(Boolean propagatingSuspects) {
		this.propagatingSuspects = propagatingSuspects;
	}

	public String getAssociationId() {
		return associationId;
	}

	public void setAssociationId(String associationId) {
		this.associationId = associationId;
	}

	public TordevelFieldValuesModel getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(TordevelFieldValuesModel fieldValues) {
		this.fieldValues = fieldValues;
	}

	/**
	 * The wrapper and its modifier, submitter, project, tracker and reference data must all be
	 * non-null, because each is dereferenced. Modifier and submitter are reduced to id and name.
	 * createdAt comes from the submitted time. fieldValues is stored as given and shares state
	 * with the caller's object.
	 */
	public TordevelTrackerItemReferenceModel(TraceabilityReferenceWrapperDto itemDto, String descriptionHtml, TordevelFieldValuesModel fieldValues) {
		this.setId(itemDto.getId());
		this.setModifiedAt(itemDto.getModifiedAt());
		this.setModifiedBy(new UserReferenceModel(itemDto.getModifier().getId(), itemDto.getModifier().getName()));
		this.setCreatedAt(itemDto.getSubmittedAt());
		this.setCreatedBy(new UserReferenceModel(itemDto.getSubmitter().getId(), itemDto.getSubmitter().getName()));
		this.setDescriptionHtml(descriptionHtml);
		this.setName(itemDto.getName());
		this.setProject(new ProjectReferenceModel(itemDto.getProject().getId(), itemDto.getProject().getName()));
		this.setTracker(new TordevelTrackerReferenceModel(itemDto.getTracker()));
		TrackerItemReferenceDataDto referenceDataDto = itemDto.getReferenceDataDto();
		this.setSuspected(referenceDataDto.isSuspected());
		this.setPropagatingSuspects(referenceDataDto.isPropagatingSuspects());
		this.setFieldValues(fieldValues);
	}
}
