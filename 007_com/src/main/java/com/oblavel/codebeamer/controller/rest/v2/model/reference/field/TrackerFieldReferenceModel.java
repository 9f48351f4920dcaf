/*
 * Carries a reference to a tracker field whose values are tracker references, built either from a
 * uri in JSON or from ids in code. The parent sets the type discriminator from the class passed
 * in, so this class must keep passing itself.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.field;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "TrackerFieldReference", description = "Reference to a tracker field")
public class TrackerFieldReferenceModel extends AbstractFieldReferenceModel {

	@Schema(description = "Reference to a trackers")
	private List<TrackerReferenceModel> values;

	@JsonCreator
	public TrackerFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("values") List<TrackerReferenceModel> values) {
		super(TrackerFieldReferenceModel.class, uri);
		this.values = values;
	}

	public TrackerFieldReferenceModel(Integer trackerId, int fieldId, List<TrackerReferenceModel> values) {
		super(TrackerFieldReferenceModel.class, trackerId, fieldId);
		this.values = values;
	}

	/**
	 * Overrides the parent's abstract getValues with a narrower list type. The list is neither
	 * copied nor checked for null.
	 */
	public List<TrackerReferenceModel> getValues() {
		return values;
	}

	public void setValues(List<TrackerReferenceModel> values) {
		this.values = values;
	}

}
