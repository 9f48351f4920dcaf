/*
 * Reads a JSON value into a list of integer tracker ids, accepting either an array or one bare
 * number, and reports any failure as a DashboardLoadingException.
 */
package com.oblavel.codebeamer.dashboard.component.serializer.custom;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.dashboard.component.exception.DashboardLoadingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TypedTrackerListDeserializer extends JsonDeserializer<List<Integer>> {

	@Override
	public List<Integer> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		List<Integer> result = null;


		// A fresh ObjectMapper with default settings reads from the incoming parser on each call,
		// instead of the parser's own codec.
		ObjectMapper mapper = new ObjectMapper();

		try {
			TypeReference<List<Integer>> typeRef = new TypeReference<List<Integer>>(){};
			result = mapper.readValue(p, typeRef);
		} catch (JsonMappingException ex) {
			// a single value instead of a list
			try {				
				// Reached when the value does not map to a list: the same parser is read again as
				// one Integer, so 5 yields [5].
				Integer value = mapper.readValue(p, Integer.class);
				
				result = new ArrayList<Integer>(1);
				result.add(value);
			} catch(Throwable th) {
				throw new DashboardLoadingException(th);
			}
		} catch(Throwable th) {
			// Any failure other than a mapping error, such as an I/O error, is wrapped in the same
			// exception type.
			throw new DashboardLoadingException(th);
		}

		return result;
	}

}
