/*
 * Contract for turning a widget's attribute descriptor map into another such map, given a map of
 * string values to check.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * Converts widget descriptors.
 */
public interface WidgetDescriptorConverter {
	Map<String, WidgetAttribute> convert(Map<String, WidgetAttribute> attributes, Map<String, String> valuesToCheck);
}
