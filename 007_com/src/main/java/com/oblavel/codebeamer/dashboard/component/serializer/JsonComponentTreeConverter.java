package com.oblavel.codebeamer.dashboard.component.serializer;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutContainer;
import com.oblavel.codebeamer.dashboard.component.exception.DashboardLoadingException;

import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Converts a tree of dashboard components to JSON and back, with the dashboard deserializer module.
 */
@Component("jsonComponentTreeConverter")
public class JsonComponentTreeConverter implements ComponentTreeConverter<String> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final ObjectMapper objectMapper;

	@Autowired
	public JsonComponentTreeConverter(@Qualifier("defaultCustomizedModule") final Module module) {
		// A null module fails with a NullPointerException carrying the formatted message.
		Validate.notNull(module, NULL_MESSAGE_FORMAT, "module");
		// This converter has its own mapper, so the module is registered only here.
		this.objectMapper = new ObjectMapper();
		this.objectMapper.registerModule(module);
	}

	@Override
	public String serialize(LayoutContainer container) {
		Validate.notNull(container, NULL_MESSAGE_FORMAT, "container");
		try {
			return objectMapper.writeValueAsString(container);
		} catch (IOException e) {
			// Write failures are also reported as DashboardLoadingException.
			throw new DashboardLoadingException(e);
		}
	}

	@Override
	public LayoutContainer deserialize(String content) {
		Validate.notNull(content, NULL_MESSAGE_FORMAT, "content");
		try {
			// LayoutContainer is an interface, so the registered module decides how it is built.
			return objectMapper.readValue(content, LayoutContainer.class);
		} catch (IOException e) {
			throw new DashboardLoadingException(e);
		}
	}
}
