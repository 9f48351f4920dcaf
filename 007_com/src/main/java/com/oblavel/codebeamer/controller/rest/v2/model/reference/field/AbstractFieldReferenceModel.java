/*
 * Serves as the base for tracker field references. It keeps the field id, the tracker id, a uri of
 * the form /tracker/{trackerId}/field/{fieldId} and a type discriminator. A subclass either passes
 * a uri, which is parsed into the two ids, or passes the ids directly. Both routes end in the id
 * constructor, which sets type from the subclass's class and rebuilds uri. Equality, hashing and
 * printing work by reflection over the fields.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.field;

import com.oblavel.codebeamer.controller.rest.DiscriminatorTypeUtil;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.util.Assert;

@Schema(
		name = "AbstractFieldReference",
		description = "Reference to a field of a tracker",
		discriminatorProperty = "type",
		subTypes = {
				ChoiceFieldReferenceModel.class,
				ProjectFieldReferenceModel.class,
				ScmFieldReferenceModel.class,
				TrackerFieldReferenceModel.class,
				TrackerItemFieldReferenceModel.class,
				UserFieldReferenceModel.class
		})
public abstract class AbstractFieldReferenceModel {

	@Schema(description = "ID of a object")
	private Integer fieldId;

	@Schema(description = "ID of a tracker")
	private Integer trackerId;

	@Schema(description = "Reference of a object")
	private String uri;

	@Schema(description = "Type of a referenced object")
	private String type;

	// Example: "/tracker/12/field/34" splits into tracker, 12, field, 34, giving trackerId 12 and
	// fieldId 34. A uri with other than four segments fails the assertion with
	// IllegalArgumentException. A non-numeric id segment throws NumberFormatException.
	public AbstractFieldReferenceModel(Class<? extends AbstractFieldReferenceModel> clazz, String uri) {
		this(clazz, getTrackerIdFromUri(uri), getFieldIdFromUri(uri));
	}

	// The uri is always rebuilt from the ids, so an input of "tracker/12/field/34" comes out as
	// "/tracker/12/field/34". A null trackerId is formatted as the text null.
	public AbstractFieldReferenceModel(Class<? extends AbstractFieldReferenceModel> clazz, Integer trackerId, Integer id) {
		super();
		this.type = DiscriminatorTypeUtil.getDiscriminatorType(clazz);
		this.fieldId = id;
		this.trackerId = trackerId;
		this.uri = String.format("/tracker/%s/field/%s", trackerId, fieldId);
	}

	public Integer getFieldId() {
		return fieldId;
	}

	// Setting an id later does not rebuild uri, so uri and the ids agree only as the constructor
	// left them.
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the referenced values; each field type keeps its own kind of reference
	 */
	public abstract List<? extends AbstractReferenceModel> getValues();

	// Reads the second path segment as the tracker id; getFieldIdFromUri reads the fourth as the
	// field id.
	private static Integer getTrackerIdFromUri(String uri) {
		return Integer.valueOf(getUriPaths(uri)[1]);
	}

	private static Integer getFieldIdFromUri(String uri) {
		return Integer.valueOf(getUriPaths(uri)[3]);
	}

	// Splits a "/tracker/{trackerId}/field/{fieldId}" uri into its four path segments
	private static String[] getUriPaths(String url) {
		// StringUtils.split drops empty tokens, so leading, trailing or doubled slashes add no
		// segments. A null uri makes split return null, and the length check then throws.
		String[] paths = StringUtils.split(url, "/");
		Assert.isTrue(paths.length == 4, "uri is not valid");
		return paths;
	}

	// Reflection covers every non-static, non-transient field up the class hierarchy, including a
	// subclass's values. Two references are therefore equal only when ids, uri, type and values
	// all match.
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
