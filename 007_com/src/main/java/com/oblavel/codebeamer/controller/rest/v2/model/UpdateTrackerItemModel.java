/*
 * Carries the changes a client asks to make to a tracker item: plain values such as name,
 * description and dates, choice fields as field value models, assignee and owner lists, and lists
 * of custom and table field values. Unlike TrackerItemModel, it holds value models rather than
 * references and has only the implicit no-argument constructor. It also declares no JSON inclusion
 * rule of its own, so how nulls are written follows the mapper's settings. Custom and table values
 * can be set as whole lists or appended one at a time, and equality, hashing and printing come
 * from reflection over all fields.
 */
package com.oblavel.codebeamer.controller.rest.v2.model;

import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AssigneeFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.SingleOptionChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TrackerItemTableFieldValueModel;
import com.oblavel.codebeamer.remoting.DescriptionFormat.Format;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "UpdateTrackerItem")
public class UpdateTrackerItemModel {

	@Schema(description = "Name of a tracker item")
	private String name;
	@Schema(description = "Description of a tracker item")
	private String description;
	/**
	 * Starts as PlainText, so an instance built in code, or read from JSON without this property,
	 * still has a format. The setter or an explicit JSON null can still make it null.
	 */
	@Schema(description = "Format of description of a tracker item", defaultValue = "PlainText")
	private Format descriptionFormat = Format.PlainText;
	@Schema(description = "Story points of a tracker item")
	private Integer storyPoints;
	@Schema(description = "Start date of a tracker item")
	private Date startDate;
	@Schema(description = "End date of a tracker item")
	private Date endDate;
	/**
	 * Milliseconds, so a two-hour estimate is 7,200,000.
	 */
	@Schema(description = "Estimate time of a tracker item in milliseconds")
	private Long estimatedMillis;
	/**
	 * Priority, release method and status take the single-option value type. The fields from
	 * platforms down take the broader AbstractChoiceFieldValueModel.
	 */
	@Schema(description = "Priority field of a tracker item field")
	private SingleOptionChoiceFieldValueModel priority;
	@Schema(description = "Release method field of a tracker item field")
	private SingleOptionChoiceFieldValueModel releaseMethod;
	@Schema(description = "Status field of a tracker item field")
	private SingleOptionChoiceFieldValueModel status;
	@Schema(description = "Platform field of a tracker item field")
	private AbstractChoiceFieldValueModel platforms;
	@Schema(description = "Categories field of a tracker item field")
	private AbstractChoiceFieldValueModel categories;
	@Schema(description = "Severities field of a tracker item field")
	private AbstractChoiceFieldValueModel severities;
	@Schema(description = "Resolutions field of a tracker item field")
	private AbstractChoiceFieldValueModel resolutions;
	@Schema(description = "Versions field of a tracker item field")
	private AbstractChoiceFieldValueModel versions;
	@Schema(description = "Teams field of a tracker item field")
	private AbstractChoiceFieldValueModel teams;
	@Schema(description = "Subjects field of a tracker item field")
	private AbstractChoiceFieldValueModel subjects;
	@Schema(description = "Assignees of a tracker item")
	private List<AssigneeFieldValueModel> assignees;
	@Schema(description = "Assignees of a tracker item")
	private List<AssigneeFieldValueModel> owners;
	/**
	 * Filled either by setCustomFieldValues or by addValue. The setter replaces the list outright,
	 * discarding anything added before it.
	 */
	@Schema(description = "Custom fields of a tracker item")
	private List<AbstractFieldValueModel> customFieldValues;
	@Schema(description = "Table field of a tracker item")
	private List<TrackerItemTableFieldValueModel> tableValues;

	public List<AbstractFieldValueModel> getCustomFieldValues() {
		return customFieldValues;
	}

	public void setCustomFieldValues(List<AbstractFieldValueModel> customFieldValues) {
		this.customFieldValues = customFieldValues;
	}

	/**
	 * Creates customFieldValues lazily, so a model with no custom values keeps it null. Returns
	 * this, so update.addValue(v1).addValue(v2) leaves a two-element list in call order. An
	 * argument declared as TrackerItemTableFieldValueModel goes to the overload below instead,
	 * because Java picks the overload by compile-time type.
	 */
	public UpdateTrackerItemModel addValue(AbstractFieldValueModel value) {
		if (this.customFieldValues == null) {
			this.customFieldValues = new ArrayList<>();
		}
		this.customFieldValues.add(value);
		return this;
	}

	/**
	 * Uses the same lazy-list pattern for tableValues. Duplicates and null elements are kept as
	 * given, since ArrayList.add accepts both.
	 */
	public UpdateTrackerItemModel addValue(TrackerItemTableFieldValueModel value) {
		if (this.tableValues == null) {
			this.tableValues = new ArrayList<>();
		}
		this.tableValues.add(value);
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Format getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(Format descriptionFormat) {
		this.descriptionFormat = descriptionFormat;
	}

	public Integer getStoryPoints() {
		return storyPoints;
	}

	public void setStoryPoints(Integer storyPoints) {
		this.storyPoints = storyPoints;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getEstimatedMillis() {
		return estimatedMillis;
	}

	public void setEstimatedMillis(Long estimatedMillis) {
		this.estimatedMillis = estimatedMillis;
	}

	public List<AssigneeFieldValueModel> getAssignees() {
		return assignees;
	}

	public void setAssignees(List<AssigneeFieldValueModel> assignees) {
		this.assignees = assignees;
	}

	public List<AssigneeFieldValueModel> getOwners() {
		return owners;
	}

	public void setOwners(List<AssigneeFieldValueModel> owners) {
		this.owners = owners;
	}

	public SingleOptionChoiceFieldValueModel getPriority() {
		return priority;
	}

	public void setPriority(SingleOptionChoiceFieldValueModel priority) {
		this.priority = priority;
	}

	public SingleOptionChoiceFieldValueModel getReleaseMethod() {
		return releaseMethod;
	}

	public void setReleaseMethod(SingleOptionChoiceFieldValueModel releaseMethod) {
		this.releaseMethod = releaseMethod;
	}

	public SingleOptionChoiceFieldValueModel getStatus() {
		return status;
	}

	public void setStatus(SingleOptionChoiceFieldValueModel status) {
		this.status = status;
	}

	public AbstractChoiceFieldValueModel getPlatforms() {
		return platforms;
	}

	public void setPlatforms(AbstractChoiceFieldValueModel platforms) {
		this.platforms = platforms;
	}

	public AbstractChoiceFieldValueModel getCategories() {
		return categories;
	}

	public void setCategories(AbstractChoiceFieldValueModel categories) {
		this.categories = categories;
	}

	public AbstractChoiceFieldValueModel getTeams() {
		return teams;
	}

	public void setTeams(AbstractChoiceFieldValueModel teams) {
		this.teams = teams;
	}

	public AbstractChoiceFieldValueModel getSeverities() {
		return severities;
	}

	public void setSeverities(AbstractChoiceFieldValueModel severities) {
		this.severities = severities;
	}

	public AbstractChoiceFieldValueModel getResolutions() {
		return resolutions;
	}

	public void setResolutions(AbstractChoiceFieldValueModel resolutions) {
		this.resolutions = resolutions;
	}

	public AbstractChoiceFieldValueModel getSubjects() {
		return subjects;
	}

	public void setSubjects(AbstractChoiceFieldValueModel subjects) {
		this.subjects = subjects;
	}

	public List<TrackerItemTableFieldValueModel> getTableValues() {
		return tableValues;
	}

	public void setTableValues(List<TrackerItemTableFieldValueModel> tableValues) {
		this.tableValues = tableValues;
	}

	public AbstractChoiceFieldValueModel getVersions() {
		return versions;
	}

	public void setVersions(AbstractChoiceFieldValueModel versions) {
		this.versions = versions;
	}

	/**
	 * Hashes every field by reflection, including descriptionFormat. Two otherwise untouched
	 * models hash and compare alike only while both keep the same format, and mutating an instance
	 * changes its hash.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * Compares field by field through reflection, consistently with hashCode. List fields match
	 * only with equal elements in the same order.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
