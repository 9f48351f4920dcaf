/*
 * Turns a JSON scalar into an OrderBy sort direction for Jackson, reading the current token as
 * text and defaulting to ascending.
 */
package com.oblavel.codebeamer.dashboard.component.serializer.custom;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.OrderBy;

import java.io.IOException;

public class OrderByDeserializer extends JsonDeserializer<OrderBy> {

	@Override
	public OrderBy deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		OrderBy result = OrderBy.ASC;
		
		String value = p.getValueAsString();
		// Only an exact, case-sensitive match of DESC's name selects descending, while null or any
		// other text falls back to ASC.
		if (OrderBy.DESC.getName().equals(value)) {
			result = OrderBy.DESC;
		}
		
		return result;
	}

}
