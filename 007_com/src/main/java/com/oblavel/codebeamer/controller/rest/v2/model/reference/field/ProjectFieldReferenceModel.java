/*
 * Carries a reference to a project field whose values are the referenced projects. Input JSON
 * names the field by uri, which the parent splits into tracker and field ids. Code that already
 * holds the ids uses the second constructor.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.field;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "ProjectFieldReference", description = "Reference to a project field")
public class ProjectFieldReferenceModel extends AbstractFieldReferenceModel {

	@Schema(description = "Reference to a project")
	private List<ProjectReferenceModel> values;

	@JsonCreator
	public ProjectFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("values") List<ProjectReferenceModel> values) {
		super(ProjectFieldReferenceModel.class, uri);
		this.values = values;
	}

	public ProjectFieldReferenceModel(Integer trackerId, int fieldId, List<ProjectReferenceModel> values) {
		super(ProjectFieldReferenceModel.class, trackerId, fieldId);
		this.values = values;
	}

	/**
	 * Narrows the parent's abstract getValues to project references and returns the stored list
	 * itself.
	 */
	public List<ProjectReferenceModel> getValues() {
		return values;
	}

	public void setValues(List<ProjectReferenceModel> values) {
		this.values = values;
	}
}
