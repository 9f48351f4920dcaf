/*
 * Sort direction, ascending or descending, whose stored names equal the constant names. JSON input
 * goes through OrderByDeserializer instead of Jackson's default enum handling.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.oblavel.codebeamer.dashboard.component.serializer.custom.OrderByDeserializer;

@JsonDeserialize(using = OrderByDeserializer.class)
public enum OrderBy implements ChoiceAttribute {

	ASC("ASC"),
	
	DESC("DESC");

	private String name;
	
	private OrderBy(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
