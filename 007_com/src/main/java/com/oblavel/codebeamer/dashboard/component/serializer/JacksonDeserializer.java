package com.oblavel.codebeamer.dashboard.component.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an object of an interface type: the "typeName" property of the JSON object names the context (factory) that
 * reads it, with the values that context injects. Unknown type names are read by the default context, if there is one.
 *
 * @param <T> the interface type
 * @param <C> the context type
 */
public class JacksonDeserializer<T, C extends JacksonObjectDeserializeContext<? extends T>> extends JsonDeserializer<T> {

	public static final String TYPE_NAME_PROPERTY = "typeName";

	private final Map<String, C> contexts = new HashMap<>();

	/**
	 * May be null, in which case an unknown or missing type name fails.
	 */
	private final C defaultContext;

	public JacksonDeserializer(C defaultContext) {
		this.defaultContext = defaultContext;
	}

	public void addDeserializer(String typeName, C context) {
		// Registering a type name again replaces its earlier context.
		contexts.put(typeName, context);
	}

	@Override
	public T deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
		ObjectCodec codec = parser.getCodec();
		// Read as a tree first, so the type name can be looked up before the target type is
		// chosen.
		JsonNode node = codec.readTree(parser);

		JsonNode typeNameNode = node.get(TYPE_NAME_PROPERTY);
		// A missing typeName property also falls back to the default context.
		C context = typeNameNode != null ? contexts.get(typeNameNode.asText()) : null;
		if (context == null) {
			context = defaultContext;
		}
		if (context == null) {
			// When the property is absent, the message reads "Unknown type: null".
			throw JsonMappingException.from(parser, "Unknown type: " + typeNameNode);
		}

		// A reader gets the type and injectable values set per call without changing the shared
		// codec.
		ObjectReader reader = codec instanceof ObjectReader ? (ObjectReader) codec : ((ObjectMapper) codec).reader();
		return reader.forType(context.getType()).with(context.getInjectableValues()).readValue(node);
	}
}
