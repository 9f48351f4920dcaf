/*
 * Reads JSON objects whose declared type is an abstract base class and builds the right concrete
 * subclass, chosen by the text of the object's "type" field. The constructor scans the base
 * class's package name for subtypes once and maps each one to its discriminator string from
 * DiscriminatorTypeUtil. For each object, deserialize reads the whole object as a tree, looks up
 * the subclass, and converts the tree with the parser's own mapper. That mapper's settings and the
 * subclass's own Jackson annotations then apply.
 */
package com.oblavel.codebeamer.config.web;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.rest.DiscriminatorTypeUtil;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

/**
 * Abstract base deserializer resolving the concrete subclass by the {@code type} discriminator field.
 */
public abstract class AbstractReferenceDeserializer<T> extends JsonDeserializer {
	private static final Logger logger = Logger.getLogger(AbstractReferenceDeserializer.class);

	/**
	 * Discriminator string to concrete subclass; filled only in the constructor.
	 */
	private Map<String, Class<? extends T>> supportedClasses;

	public AbstractReferenceDeserializer(Class<T> clazz) {
		Reflections reflections = new Reflections(clazz.getPackage().getName());
		// Collectors.toMap throws IllegalStateException if two subtypes report the same
		// discriminator, so construction fails instead of one class silently winning.
		this.supportedClasses = reflections.getSubTypesOf(clazz).stream().collect(Collectors.toMap(this::getType, Function.identity()));

		logger.debug("Following classes are added to deserializer: " + this.supportedClasses);
	}

	@Override
	public T deserialize(final JsonParser parser, final DeserializationContext context) throws IOException, JsonProcessingException {
		// Reads the whole object, so the fields can be inspected before a target class is chosen.
		final JsonNode node = parser.getCodec().readTree(parser);

		if (!node.has("type")) {
			throw new JsonParseException(parser, "type attribute is not found");
		}

		// textValue() is null when "type" is not a JSON string, e.g. "type": 5 gives null,
		// getClassByType(null) throws, and the caller gets the "cannot be resolved" parse error.
		final String type = getType(node);
		try {
			return getMapper(parser).treeToValue(node, getClassByType(type));
		} catch (final JsonMappingException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonParseException(parser, "Class cannot be resolved by type: " + type, e);
		}
	}

	protected Class<? extends T> getClassByType(String type) {
		// An unknown or null type is rejected here, before Jackson sees it.
		if (supportedClasses.get(type) == null) {
			throw new IllegalArgumentException(type + " is not supported");
		}
		return supportedClasses.get(type);
	}

	protected String getType(Class<?> clazz) {
		return DiscriminatorTypeUtil.getDiscriminatorType(clazz);
	}

	private ObjectMapper getMapper(final JsonParser parser) {
		// Assumes the codec is an ObjectMapper; a ClassCastException would be wrapped by the catch
		// in deserialize.
		return (ObjectMapper) parser.getCodec();
	}

	private String getType(final JsonNode node) {
		return node.get("type").textValue();
	}

}
