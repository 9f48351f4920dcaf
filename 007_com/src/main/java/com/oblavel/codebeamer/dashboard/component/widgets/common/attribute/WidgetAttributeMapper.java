package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import java.util.Map;

/**
 * Utility for mapping client supplied key/value pairs to interleaved <code>WidgetState</code> containing
 * <code>WidgetAttribute</code>(s).
 *
 */
public interface WidgetAttributeMapper {

	/**
	 * Maps client supplied attribute name/value pairs to the list of current <code>WidgetState</code> interleaved
	 * with the related <code>Boolean</code> attributes (if any) required by the widgets.
	 *
	 * @param requestAttributes
	 * raw client supplied key/value pairs, e.g. ResourceID->158, WidgetState->${json}
	 * @param widgetDescriptor
	 * the attributes the widget defines, by name, which convert the raw values
	 * @return map of attributes including WidgetState, Filter,...
	 *
	 */
	Map<String, WidgetAttribute> map(Map<String, String> requestAttributes, Map<String, WidgetAttribute> widgetDescriptor, boolean validate);

}
