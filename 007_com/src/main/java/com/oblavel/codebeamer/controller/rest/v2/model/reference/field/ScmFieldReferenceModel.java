/*
 * Carries a reference to an SCM field whose values are repository references. One constructor
 * parses the ids out of a uri and the other builds the uri from the ids; both set the type from
 * this class.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.field;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.RepositoryReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "ScmFieldReference", description = "Reference to a SCM field")
public class ScmFieldReferenceModel extends AbstractFieldReferenceModel {

	@Schema(description = "Reference to a SCMs")
	private List<RepositoryReferenceModel> values;

	/**
	 * A uri that does not split into exactly four segments makes construction fail before values
	 * is stored.
	 */
	@JsonCreator
	public ScmFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("values") List<RepositoryReferenceModel> values) {
		super(ScmFieldReferenceModel.class, uri);
		this.values = values;
	}

	public ScmFieldReferenceModel(Integer trackerId, int fieldId, List<RepositoryReferenceModel> values) {
		super(ScmFieldReferenceModel.class, trackerId, fieldId);
		this.values = values;
	}

	public List<RepositoryReferenceModel> getValues() {
		return values;
	}

	public void setValues(List<RepositoryReferenceModel> values) {
		this.values = values;
	}

}
