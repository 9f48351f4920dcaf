/*
 * Carries a member-type custom field reference and its values, a list of assignee references. Both
 * constructors pass the parent this class plus the identifying data, then keep the list as given.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AssigneeReferenceFieldModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "MemberCustomFieldReference", description = "Reference to a member field")
public class MemberCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

	@Schema(description = "Value of a custom field")
	private List<AssigneeReferenceFieldModel> values;

	/**
	 * Jackson builds instances from JSON through this constructor, so an incoming member field is
	 * created from its uri, name and values.
	 */
	@JsonCreator
	public MemberCustomFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("name") String name, @JsonProperty("values") List<AssigneeReferenceFieldModel> values) {
		super(MemberCustomFieldReferenceModel.class, uri, name);
		this.values = values;
	}

	/**
	 * Use this constructor in code when the tracker and field ids are known. The list reference is
	 * stored without a copy, so later changes to it show through getValues.
	 */
	public MemberCustomFieldReferenceModel(Integer trackerId, Integer fieldId, String name,
			List<AssigneeReferenceFieldModel> values) {
		super(MemberCustomFieldReferenceModel.class, trackerId, fieldId, name);
		this.values = values;
	}

	public List<AssigneeReferenceFieldModel> getValues() {
		return values;
	}

	public void setValues(List<AssigneeReferenceFieldModel> values) {
		this.values = values;
	}
}
