package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;
import com.oblavel.codebeamer.remoting.DescriptionFormat.Format;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * Basic properties of a tracker. The uri is derived from the id, e.g. /tracker/7; "type" is the
 * tracker type.
 */
@Schema(name = "Tracker")
public class TrackerModel {

	@Schema(description = "ID of a tracker")
	private Integer id;

	@Schema(description = "Name of a tracker")
	private String name;

	@Schema(description = "Uri of a tracker")
	private String uri;

	@Schema(description = "Version of a tracker")
	private Integer version;

	@Schema(description = "Key of a tracker")
	private String keyName;

	@Schema(description = "Description of a tracker")
	private String description;

	@Schema(description = "Format of a tracker description")
	private Format descriptionFormat;

	@Schema(description = "Type of a tracker")
	private TypeModel type;

	/**
	 * Written as a string with no zone and no milliseconds, in Jackson's default time zone (UTC)
	 * unless the mapper sets another. The milliseconds are lost on a round trip.
	 */
	@Schema(description = "Creation date of a tracker")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date createdAt;

	@Schema(description = "Creator of a tracker")
	private UserReferenceModel creator;

	/**
	 * Same pattern as createdAt; change both together so clients parse them alike.
	 */
	@Schema(description = "Modification date of a tracker")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date modifiedAt;

	@Schema(description = "Modifier of a tracker")
	private UserReferenceModel modifier;

	/**
	 * Jackson creates the object only through this creator, so the uri is derived on every read:
	 * id 7 gives "/tracker/7" and a null id gives "/tracker/null". A "uri" property in the JSON is
	 * then applied by setUri and overrides it.
	 */
	@JsonCreator
	public TrackerModel(@JsonProperty("id") Integer id) {
		this.id = id;
		this.uri = String.format("/tracker/%s", id);
	}

	public Integer getId() {
		return id;
	}

	/**
	 * Changing the id here leaves uri pointing at the old id.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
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

	public TypeModel getType() {
		return type;
	}

	public void setType(TypeModel type) {
		this.type = type;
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
