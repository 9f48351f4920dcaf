/*
 * Pairs a string key with a default WidgetAttribute value, read through getKey and
 * getDefaultValue.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

public interface WidgetAttributeWrapper {

	String getKey();

	WidgetAttribute<?> getDefaultValue();

}
