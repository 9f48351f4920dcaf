/*
 * Carries a reference to a field whose values point at tracker items. The JSON constructor reads
 * uri and values, and the parent derives the tracker and field ids from that uri.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.field;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerItemReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "TrackerItemFieldReference", description = "Reference to a tracker item field")
public class TrackerItemFieldReferenceModel extends AbstractFieldReferenceModel {

	@Schema(description = "Reference to a tracker items")
	private List<TrackerItemReferenceModel> values;

	@JsonCreator
	public TrackerItemFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("values") List<TrackerItemReferenceModel> values) {
		super(TrackerItemFieldReferenceModel.class, uri);
		this.values = values;
	}

	/**
	 * Example: new TrackerItemFieldReferenceModel(5, 7, items) yields uri "/tracker/5/field/7",
	 * with the items list kept as passed.
	 */
	public TrackerItemFieldReferenceModel(Integer trackerId, int fieldId, List<TrackerItemReferenceModel> values) {
		super(TrackerItemFieldReferenceModel.class, trackerId, fieldId);
		this.values = values;
	}

	public List<TrackerItemReferenceModel> getValues() {
		return values;
	}

	public void setValues(List<TrackerItemReferenceModel> values) {
		this.values = values;
	}

}
