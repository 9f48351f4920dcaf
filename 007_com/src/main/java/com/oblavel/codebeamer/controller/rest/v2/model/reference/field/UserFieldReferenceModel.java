/*
 * Carries a reference to a user field whose values are user references. For JSON input the uri is
 * parsed into ids; in code the ids are turned into the uri. In both cases the type is set from
 * this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.field;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "UserFieldReference", description = "Reference to a user field")
public class UserFieldReferenceModel extends AbstractFieldReferenceModel {

	@Schema(description = "Reference to a users")
	private List<UserReferenceModel> values;

	@JsonCreator
	public UserFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("values") List<UserReferenceModel> values) {
		super(UserFieldReferenceModel.class, uri);
		this.values = values;
	}

	public UserFieldReferenceModel(Integer trackerId, int fieldId, List<UserReferenceModel> values) {
		super(UserFieldReferenceModel.class, trackerId, fieldId);
		this.values = values;
	}

	public List<UserReferenceModel> getValues() {
		return values;
	}

	/**
	 * Replaces only the list reference; uri, ids and type stay as they are.
	 */
	public void setValues(List<UserReferenceModel> value) {
		this.values = value;
	}

}
