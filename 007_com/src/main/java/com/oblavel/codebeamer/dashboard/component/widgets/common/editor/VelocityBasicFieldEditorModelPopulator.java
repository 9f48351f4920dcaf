/*
 * Fills a Velocity model with the basic editor attributes. It delegates to the map-based populator
 * registered as "mapBasicFieldEditorModelPopulator" and copies every entry that populator produces
 * into the VelocityContext. The arguments are checked for null before delegating, and each call
 * uses a new HashMap, so entries from one editor never reach another.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Velocity model handler for the basic field editor.
 */
@Component
@Qualifier("velocityBasicFieldEditorModelPopulator")
public class VelocityBasicFieldEditorModelPopulator implements BasicFieldEditorModelPopulator<VelocityContext> {
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final BasicFieldEditorModelPopulator<Map<String, Object>> basicFieldEditorModelPopulator;

	/**
	 * Primary constructor.
	 *
	 * @param basicFieldEditorModelPopulator
	 * 		converts the {@link WidgetAttribute} to map
	 */
	@Autowired
	public VelocityBasicFieldEditorModelPopulator(
			@Qualifier("mapBasicFieldEditorModelPopulator")
			final BasicFieldEditorModelPopulator<Map<String, Object>> basicFieldEditorModelPopulator
	) {
		this.basicFieldEditorModelPopulator = basicFieldEditorModelPopulator;
	}

	@Override
	public void addBasicAttributes(
			final WidgetEditorFieldRenderingContext renderingContext, final WidgetAttribute widgetAttribute,
			final VelocityContext model
	) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");
		Validate.notNull(model, NULL_MESSAGE_FORMAT, "model");

		final Map<String, Object> map = new HashMap<>();
		
		// The delegate alone decides which keys and values appear in the map.
		basicFieldEditorModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, map);

		// Entries are copied one by one because the delegate only works on Map models; a key
		// already present in the Velocity model is replaced by the delegate's value.
		for (String key : map.keySet()) {
			model.put(key, map.get(key));
		}
	}
}
