/*
 * JSON view of one tracker item. The fields of a base TrackerItemModel are lifted to the top
 * level, next to a richer tracker reference, the project, UTC timestamps, upstream and downstream
 * references, referenced images, an HTML description and field values. The TrackerItemDto
 * constructor fills the base model, tracker, project and dates, and attaches an empty field-value
 * holder for callers to fill. The reference lists start empty, while images and the HTML
 * description stay null until set.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TordevelTrackerItemModel {

	public TordevelTrackerItemModel() {
	}

	/**
	 * The DTO's tracker and project must be non-null, since both are dereferenced here. createdAt
	 * is taken from the DTO's submitted time.
	 */
	public TordevelTrackerItemModel(TrackerItemDto itemDto) {
		this.trackerItemModel = new TrackerItemModel(itemDto.getId(), itemDto.getName());
		this.trackerItemModel.setId(itemDto.getId());
		this.trackerItemModel.setName(itemDto.getName());
		this.trackerItemModel.setDescription(itemDto.getDescription());
		this.setTracker(new TordevelTrackerReferenceModel(itemDto.getTracker()));
		this.setProject(new ProjectReferenceModel(itemDto.getProject().getId(), itemDto.getProject().getName()));
		this.setCreatedAt(itemDto.getSubmittedAt());
		this.setModifiedAt(itemDto.getModifiedAt());
		this.setFieldValues(new TordevelFieldValuesModel());
	}

	/**
	 * The base model's properties are written at this object's top level. Its tracker, modifiedAt
	 * and submittedAt are left out, so the tracker reference and the createdAt and modifiedAt
	 * fields of this class are the only ones written under those names.
	 */
	@JsonUnwrapped
	@JsonIgnoreProperties({"tracker", "modifiedAt", "submittedAt"})
	private TrackerItemModel trackerItemModel;

	private List<TordevelTrackerItemReferenceModel> downstreamReferences = new ArrayList<>();
	private List<TordevelTrackerItemReferenceModel> upstreamReferences = new ArrayList<>();
	private TordevelTrackerReferenceModel tracker;
	private List<String> referencedImages;
	private String descriptionHtml;
	private ProjectReferenceModel project;
	/**
	 * Written as text in UTC; with the XXX pattern a zero offset prints as Z.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date createdAt;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date modifiedAt;
	/**
	 * Null when the no-argument constructor is used, until setFieldValues is called.
	 */
	private TordevelFieldValuesModel fieldValues;

	public TrackerItemModel getTrackerItemModel() {
		return trackerItemModel;
	}

	/**
	 * Also copies the base model's modified and submitted dates into modifiedAt and createdAt,
	 * replacing any earlier values, including with null. A null argument throws
	 * NullPointerException.
	 */
	public void setTrackerItemModel(TrackerItemModel trackerItemModel) {
		this.trackerItemModel = trackerItemModel;
		this.modifiedAt = trackerItemModel.getModifiedAt();
		this.createdAt = trackerItemModel.getSubmittedAt();

	}

	public String getDescriptionHtml() {
		return descriptionHtml;
	}

	public void setDescriptionHtml(String descriptionHtml) {
		this.descriptionHtml = descriptionHtml;
	}

	public List<String> getReferencedImages() {
		return referencedImages;
	}

	public void setReferencedImages(List<String> referencedImages) {
		this.referencedImages = referencedImages;
	}

	public TordevelTrackerReferenceModel getTracker() {
		return tracker;
	}

	public void setTracker(TordevelTrackerReferenceModel tracker) {
		this.tracker = tracker;
	}

	public ProjectReferenceModel getProject() {
		return project;
	}

	public void setProject(ProjectReferenceModel project) {
		this.project = project;
	}

	public List<TordevelTrackerItemReferenceModel> getDownstreamReferences() {
		return downstreamReferences;
	}

	public void setDownstreamReferences(List<TordevelTrackerItemReferenceModel> downstreamReferences) {
		this.downstreamReferences = downstreamReferences;
	}

	public List<TordevelTrackerItemReferenceModel> getUpstreamReferences() {
		return upstreamReferences;
	}

	public void setUpstreamReferences(List<TordevelTrackerItemReferenceModel> upstreamReferences) {
		this.upstreamReferences = upstreamReferences;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public TordevelFieldValuesModel getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(TordevelFieldValuesModel fieldValues) {
		this.fieldValues = fieldValues;
	}
}
