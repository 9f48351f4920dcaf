package com.oblavel.codebeamer.controller.rest.v2.model.tracker;

import com.oblavel.codebeamer.controller.rest.v2.model.fields.AbstractFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ChoiceOptionReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A field of a tracker configuration: the field, its input type, its choice options and the value combinations
 * allowed with the field it depends on (field id to value).
 */
@Schema(name = "TrackerField", description = "Field of a tracker configuration")
public class TrackerFieldModel {

	private final AbstractFieldModel field;
	private final Integer inputType;
	private final List<ChoiceOptionReferenceModel> options;
	/**
	 * Maps compare by content, so two combinations with the same entries count once. A map must
	 * not be changed after it is added, or its hash no longer matches its place in the set.
	 */
	private final Set<Map<Integer, String>> valueCombinations;

	public TrackerFieldModel(AbstractFieldModel field, Integer inputType, List<ChoiceOptionReferenceModel> options,
			Set<Map<Integer, String>> valueCombinations) {
		// Stored as given, with no null checks or copies.
		this.field = field;
		this.inputType = inputType;
		this.options = options;
		this.valueCombinations = valueCombinations;
	}

	public AbstractFieldModel getField() {
		return field;
	}

	public Integer getInputType() {
		return inputType;
	}

	public List<ChoiceOptionReferenceModel> getOptions() {
		return options;
	}

	public Set<Map<Integer, String>> getValueCombinations() {
		return valueCombinations;
	}
}
