/*
 * Carries a table-type custom field reference whose value is a nested list. Each inner list holds
 * custom field references of any subtype of the abstract custom field base. Construction mirrors
 * the member variant: from uri and name for JSON, or from tracker and field ids in code.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "TableCustomFieldReference", description = "Reference to a table field")
public class TableCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

	/**
	 * Nothing here checks the shape of the nested lists, so inner lists may differ in length. A
	 * null list is kept as null.
	 */
	@Schema(description = "Value of a custom field")
	private List<List<AbstractCustomFieldReferenceModel>> values;

	@JsonCreator
	public TableCustomFieldReferenceModel(@JsonProperty("uri") String uri,
			@JsonProperty("name") String name, @JsonProperty("values") List<List<AbstractCustomFieldReferenceModel>> values) {
		super(TableCustomFieldReferenceModel.class, uri, name);
		this.values = values;
	}

	public TableCustomFieldReferenceModel(Integer trackerId, Integer fieldId, String name,
			List<List<AbstractCustomFieldReferenceModel>> values) {
		super(TableCustomFieldReferenceModel.class, trackerId, fieldId, name);
		this.values = values;
	}

	public List<List<AbstractCustomFieldReferenceModel>> getValues() {
		return values;
	}

	public void setValues(List<List<AbstractCustomFieldReferenceModel>> values) {
		this.values = values;
	}

}
