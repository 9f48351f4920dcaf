/*
 * Deserializes a widget's query column order into strings, turning numeric ids into URL-encoded
 * pairs and passing strings through unchanged.
 */
package com.oblavel.codebeamer.dashboard.component.serializer.widget.attribute;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class QueryColumnOrderAttributeValueDeserializer extends JsonDeserializer<List<String>> {

	/**
	 * MessageFormat pattern that wraps one id as a JSON-like pair with a null second element.
	 */
	private static final String ACTUAL_FORMAT = "[\"{0}\",null]";

	@Override
	public List<String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {

		ObjectCodec oc = p.getCodec();

		List result = new ArrayList<String>();

		List<Object> values = oc.readValue(p, List.class);
		if (!CollectionUtils.isEmpty(values)) {
			// numeric ids are converted to the encoded column order format
			if (values.get(0) instanceof Integer) {
				for (Object id : values) {
					// For id 12 the pattern yields ["12",null], which UTF-8 URL encoding turns
					// into %5B%2212%22%2Cnull%5D; passing toString() keeps MessageFormat from
					// grouping 1234 as 1,234.
					result.add(URLEncoder.encode(MessageFormat.format(ACTUAL_FORMAT, id.toString()), "UTF-8"));
				}
			} else if (values.get(0) instanceof String) {
				for (Object id : values) {
					result.add(id);
				}
			}
		}

		return result;
	}
}
