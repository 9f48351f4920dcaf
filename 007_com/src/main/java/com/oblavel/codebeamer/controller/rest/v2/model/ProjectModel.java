package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;
import com.oblavel.codebeamer.remoting.DescriptionFormat.Format;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * Basic properties of a project.
 */
@Schema(name = "Project")
public class ProjectModel extends ProjectReferenceModel {

	@Schema(description = "Version of a project")
	private Integer version;

	/**
	 * The key is held apart from the name passed to the constructor; nothing here derives one from
	 * the other.
	 */
	@Schema(description = "Key of a project")
	private String keyName;

	@Schema(description = "Description of a project")
	private String description;

	/**
	 * Says how the description text is to be read; the two are set separately and may disagree.
	 */
	@Schema(description = "Format of a project description")
	private Format descriptionFormat;

	@Schema(description = "Category of a project")
	private String category;

	/**
	 * The flags are Boolean, not boolean, so an unset flag is null and stays distinct from false.
	 */
	@Schema(description = "Whether a project is closed")
	private Boolean closed;

	@Schema(description = "Whether a project is deleted")
	private Boolean deleted;

	@Schema(description = "Whether a project is a template")
	private Boolean template;

	@Schema(description = "Creation date of a project")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date createdAt;

	@Schema(description = "Creator of a project")
	private UserReferenceModel creator;

	@Schema(description = "Modification date of a project")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date modifiedAt;

	@Schema(description = "Modifier of a project")
	private UserReferenceModel modifier;

	/**
	 * For when only the id is known; the name stays null.
	 */
	public ProjectModel(Integer id) {
		this(id, null);
	}

	/**
	 * Jackson builds the model from id and name only; every other field, the version included,
	 * comes through the setters and stays null when absent.
	 */
	@JsonCreator
	public ProjectModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
		super(id, name);
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Boolean getClosed() {
		return closed;
	}

	public void setClosed(Boolean closed) {
		this.closed = closed;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getTemplate() {
		return template;
	}

	public void setTemplate(Boolean template) {
		this.template = template;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public UserReferenceModel getCreator() {
		return creator;
	}

	public void setCreator(UserReferenceModel creator) {
		this.creator = creator;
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
}
