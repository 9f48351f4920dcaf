/*
 * Carries a reference to a choice field together with the choice options chosen for it. The JSON
 * constructor takes only uri and values and lets the parent parse the tracker and field ids from
 * the uri. The other constructor takes the ids and lets the parent build the uri.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.field;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ChoiceOptionReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "ChoiceFieldReference", description = "Reference to a choice option field")
public class ChoiceFieldReferenceModel extends AbstractFieldReferenceModel {

	@Schema(description = "Reference to a choice option")
	private List<ChoiceOptionReferenceModel> values;

	@JsonCreator
	public ChoiceFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("values") List<ChoiceOptionReferenceModel> values) {
		super(ChoiceFieldReferenceModel.class, uri);
		this.values = values;
	}

	/**
	 * fieldId is a primitive int boxed on its way to the parent, so this route cannot produce a
	 * null field id; trackerId may still be null.
	 */
	public ChoiceFieldReferenceModel(Integer trackerId, int fieldId, List<ChoiceOptionReferenceModel> values) {
		super(ChoiceFieldReferenceModel.class, trackerId, fieldId);
		this.values = values;
	}

	public List<ChoiceOptionReferenceModel> getValues() {
		return values;
	}

	public void setValues(List<ChoiceOptionReferenceModel> values) {
		this.values = values;
	}
}
