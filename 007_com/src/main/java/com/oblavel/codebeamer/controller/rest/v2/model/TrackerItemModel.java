/*
 * Describes one tracker item as it travels through the REST v2 API in JSON. Jackson builds an
 * instance through the id/name constructor, fills the other properties through the setters, and
 * writes the object back out through the getters. The id and name are handed to
 * TrackerItemReferenceModel. This class adds the item's text, people, dates, work times, choice
 * fields, custom fields and tree links, each as a reference to another model type. The Schema
 * annotations only shape the generated OpenAPI documentation, and equality, hashing and printing
 * are all derived by reflection over the fields.
 */
package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AssigneeReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerItemReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerItemReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.AbstractFieldReferenceModel;
import com.oblavel.codebeamer.remoting.DescriptionFormat.Format;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * NON_EMPTY makes Jackson leave out any property that is null or an empty list or string, so in
 * the output a missing value and an empty one look the same. An instance with only id and name set
 * writes little beyond those two.
 */
@JsonInclude(Include.NON_EMPTY)
@Schema(name = "TrackerItem", description = "Basic properties of a codeBeamer tracker")
public class TrackerItemModel extends TrackerItemReferenceModel {

	/**
	 * Held in this class's own field: getUri and setUri below override the parent's accessors and
	 * read and write only this field.
	 */
	@Schema(description = "Uri of a tracker item")
	private String uri;
	@Schema(description = "Parent of a tracker item")
	private TrackerItemReferenceFieldModel parent;
	@Schema(description = "Owners of a tracker item")
	private List<AssigneeReferenceFieldModel> owners;
	/**
	 * READ_ONLY only marks the property as response-only in the OpenAPI schema. Jackson still
	 * calls setVersion when a request body carries the property, so the annotation alone does not
	 * keep a client from sending it.
	 */
	@Schema(description = "Version of a tracker item", accessMode = AccessMode.READ_ONLY)
	private Integer version;
	@Schema(description = "Description of a tracker item")
	private String description;
	@Schema(description = "Form of a tracker item description")
	private Format descriptionFormat;
	/**
	 * The pattern has whole seconds and no zone offset, so milliseconds are dropped on output.
	 * Jackson also applies its default time zone (UTC unless the mapper or annotation sets one)
	 * both when writing and when parsing. The same pattern is repeated on all six Date fields of
	 * this class.
	 */
	@Schema(description = "Submission date of a tracker item", accessMode = AccessMode.READ_ONLY)
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date submittedAt;
	@Schema(description = "Submitter of a tracker item")
	private UserReferenceModel submitter;
	@Schema(description = "Modification date of a tracker item", accessMode = AccessMode.READ_ONLY)
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date modifiedAt;
	@Schema(description = "Modifier of a tracker item")
	private UserReferenceModel modifier;
	@Schema(description = "Assigne date of a tracker item", accessMode = AccessMode.READ_ONLY)
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date assignedAt;
	@Schema(description = "Assignees of a tracker item")
	private List<AssigneeReferenceFieldModel> assignedTo;
	@Schema(description = "Start date of a tracker item")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date startDate;
	@Schema(description = "End date of a tracker item")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date endDate;
	@Schema(description = "Close date of a tracker item")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date closedAt;
	@Schema(description = "Story points of a tracker item")
	private Integer storyPoints;
	@Schema(description = "Tracker of a tracker item", accessMode = AccessMode.READ_ONLY)
	private TrackerReferenceModel tracker;
	/**
	 * Together with parent, these link the item into a hierarchy. Both hold reference field
	 * models, not full TrackerItemModel objects.
	 */
	@Schema(description = "Children of a tracker item", accessMode = AccessMode.READ_ONLY)
	private List<TrackerItemReferenceFieldModel> children;
	/**
	 * The wildcard lets the setter take a list of any concrete custom field reference subtype.
	 * Code reading through getCustomFields, however, cannot add elements other than null to the
	 * returned list.
	 */
	@Schema(description = "Custom field of a tracker item")
	private List<? extends AbstractCustomFieldReferenceModel> customFields;
	/**
	 * Priority and the choice-like fields further down all share the abstract field reference
	 * type. The runtime subtype held in each one decides which properties Jackson writes for it.
	 */
	@Schema(description = "Priority of a tracker item")
	private AbstractFieldReferenceModel priority;
	/**
	 * The three work-time fields are Long milliseconds, so one hour is 3,600,000. Because they are
	 * boxed, an unset value is null and is left out of the JSON instead of showing up as 0.
	 */
	@Schema(description = "Accrued work time of a tracker item in milliseconds", accessMode = AccessMode.READ_ONLY)
	private Long accruedMillis;
	@Schema(description = "Estimated work time of a tracker item in milliseconds")
	private Long estimatedMillis;
	@Schema(description = "Spent work time of a tracker item in milliseconds", accessMode = AccessMode.READ_ONLY)
	private Long spentMillis;
	@Schema(description = "Status of a tracker item")
	private AbstractFieldReferenceModel status;
	@Schema(description = "Platforms of a tracker item")
	private AbstractFieldReferenceModel platforms;
	@Schema(description = "Categories of a tracker item")
	private AbstractFieldReferenceModel categories;
	@Schema(description = "Subjects of a tracker item")
	private AbstractFieldReferenceModel subjects;
	@Schema(description = "Resolutions of a tracker item")
	private AbstractFieldReferenceModel resolutions;
	@Schema(description = "Severities of a tracker item")
	private AbstractFieldReferenceModel severities;
	@Schema(description = "ReleaseMethod of a tracker item")
	private AbstractFieldReferenceModel releaseMethod;
	@Schema(description = "Teams of a tracker item")
	private AbstractFieldReferenceModel teams;
	@Schema(description = "Versions of a tracker item")
	private AbstractFieldReferenceModel versions;
	/**
	 * Unlike the boxed fields above, this is a primitive int, so it is never null. It reads 0 when
	 * it was never set or was absent from the input JSON.
	 */
	@Schema(description = "Ordinal of a tracker item")
	private int ordinal;

	/**
	 * The class declares only this constructor, so Jackson must go through it. It reads id and
	 * name from the JSON by those property names and passes them to the parent; either one missing
	 * arrives as null.
	 */
	@JsonCreator
	public TrackerItemModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
		super(id, name);
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public void setUri(String uri) {
		this.uri = uri;
	}

	public TrackerItemReferenceFieldModel getParent() {
		return parent;
	}

	public void setParent(TrackerItemReferenceFieldModel parent) {
		this.parent = parent;
	}

	public List<AssigneeReferenceFieldModel> getOwners() {
		return owners;
	}

	public void setOwners(List<AssigneeReferenceFieldModel> owners) {
		this.owners = owners;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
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

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public UserReferenceModel getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserReferenceModel submitter) {
		this.submitter = submitter;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public UserReferenceModel getModifier() {
		return modifier;
	}

	public void setModifier(UserReferenceModel modifier) {
		this.modifier = modifier;
	}

	public Date getAssignedAt() {
		return assignedAt;
	}

	public void setAssignedAt(Date assignedAt) {
		this.assignedAt = assignedAt;
	}

	public List<AssigneeReferenceFieldModel> getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(List<AssigneeReferenceFieldModel> assignedTo) {
		this.assignedTo = assignedTo;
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

	public Date getClosedAt() {
		return closedAt;
	}

	public void setClosedAt(Date closedAt) {
		this.closedAt = closedAt;
	}

	public Integer getStoryPoints() {
		return storyPoints;
	}

	public void setStoryPoints(Integer storyPoints) {
		this.storyPoints = storyPoints;
	}

	public TrackerReferenceModel getTracker() {
		return tracker;
	}

	public void setTracker(TrackerReferenceModel tracker) {
		this.tracker = tracker;
	}

	public List<TrackerItemReferenceFieldModel> getChildren() {
		return children;
	}

	public void setChildren(List<TrackerItemReferenceFieldModel> children) {
		this.children = children;
	}

	public List<? extends AbstractCustomFieldReferenceModel> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<? extends AbstractCustomFieldReferenceModel> customFields) {
		this.customFields = customFields;
	}

	public AbstractFieldReferenceModel getPriority() {
		return priority;
	}

	public void setPriority(AbstractFieldReferenceModel priority) {
		this.priority = priority;
	}

	public Long getAccruedMillis() {
		return accruedMillis;
	}

	public void setAccruedMillis(Long accruedMillis) {
		this.accruedMillis = accruedMillis;
	}

	public Long getEstimatedMillis() {
		return estimatedMillis;
	}

	public void setEstimatedMillis(Long estimatedMillis) {
		this.estimatedMillis = estimatedMillis;
	}

	public Long getSpentMillis() {
		return spentMillis;
	}

	public void setSpentMillis(Long spentMillis) {
		this.spentMillis = spentMillis;
	}

	public AbstractFieldReferenceModel getStatus() {
		return status;
	}

	public void setStatus(AbstractFieldReferenceModel status) {
		this.status = status;
	}

	public AbstractFieldReferenceModel getPlatforms() {
		return platforms;
	}

	public void setPlatforms(AbstractFieldReferenceModel platforms) {
		this.platforms = platforms;
	}

	public AbstractFieldReferenceModel getCategories() {
		return categories;
	}

	public void setCategories(AbstractFieldReferenceModel categories) {
		this.categories = categories;
	}

	public AbstractFieldReferenceModel getSubjects() {
		return subjects;
	}

	public void setSubjects(AbstractFieldReferenceModel subjects) {
		this.subjects = subjects;
	}

	public AbstractFieldReferenceModel getResolutions() {
		return resolutions;
	}

	public void setResolutions(AbstractFieldReferenceModel resolutions) {
		this.resolutions = resolutions;
	}

	public AbstractFieldReferenceModel getSeverities() {
		return severities;
	}

	public void setSeverities(AbstractFieldReferenceModel severities) {
		this.severities = severities;
	}

	public AbstractFieldReferenceModel getReleaseMethod() {
		return releaseMethod;
	}

	public void setReleaseMethod(AbstractFieldReferenceModel releaseMethod) {
		this.releaseMethod = releaseMethod;
	}

	public AbstractFieldReferenceModel getTeams() {
		return teams;
	}

	public void setTeams(AbstractFieldReferenceModel teams) {
		this.teams = teams;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public AbstractFieldReferenceModel getVersions() {
		return versions;
	}

	public void setVersions(AbstractFieldReferenceModel versions) {
		this.versions = versions;
	}

	/**
	 * Hashes every non-static, non-transient field found by reflection, including the parent's
	 * fields, so any setter call can change the hash. An instance mutated while it sits in a
	 * HashSet or serves as a HashMap key can no longer be found there.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * Compares field by field through reflection, consistently with hashCode. Lists match only
	 * when they hold equal elements in the same order. Dates must match to the millisecond, even
	 * though the JSON form keeps only whole seconds.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * Prints every field by reflection in the default style, so the output grows with the lists
	 * and nested references the item holds.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
