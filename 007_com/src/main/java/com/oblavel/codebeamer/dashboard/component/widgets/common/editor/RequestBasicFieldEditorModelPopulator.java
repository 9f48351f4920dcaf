/*
 * Adapts the map-based basic-field populator so that it fills servlet request attributes. The
 * delegate comes from the map-populator bean and writes into a fresh HashMap. Each entry of that
 * map is then copied into the request as an attribute, so the request receives the same keys and
 * values that a map model would.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Populates a {@link HttpServletRequest} with basic attributes.
 */
@Component
@Qualifier("requestBasicFieldEditorModelPopulator")
public class RequestBasicFieldEditorModelPopulator implements BasicFieldEditorModelPopulator<HttpServletRequest> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	/**
	 * Does the actual work; this class only moves its output onto the request.
	 */
	private final BasicFieldEditorModelPopulator<Map<String, Object>> basicFieldEditorModelPopulator;

	@Autowired
	public RequestBasicFieldEditorModelPopulator(@Qualifier("mapBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<Map<String, Object>> basicFieldEditorModelPopulator) {
		// Unlike the other editors here, the constructor does not check its argument, so a null
		// delegate only fails when addBasicAttributes is called.
		this.basicFieldEditorModelPopulator = basicFieldEditorModelPopulator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addBasicAttributes(WidgetEditorFieldRenderingContext renderingContext, WidgetAttribute widgetAttribute, HttpServletRequest model) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");
		Validate.notNull(model, NULL_MESSAGE_FORMAT, "model");

		// A fresh map per call keeps entries from earlier requests out of this one.
		Map<String, Object> map = new HashMap<String, Object>();
		basicFieldEditorModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, map);

		for (String key : map.keySet()) {
			// setAttribute replaces an existing attribute of the same name. A null value acts like
			// removeAttribute under the servlet contract, so a key the delegate maps to null
			// removes any earlier attribute of that name.
			model.setAttribute(key, map.get(key));
		}
	}
	
}
