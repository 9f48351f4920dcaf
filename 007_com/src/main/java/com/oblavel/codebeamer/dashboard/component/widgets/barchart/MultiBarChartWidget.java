/*
 * Defines the multi-group bar chart widget: its attribute descriptor, its construction from JSON,
 * and the version and title key it reports. The descriptor starts with a multi-group queryId
 * attribute and then adds the common bar chart attributes without queryId, showAs or the grouping
 * field. The HTML renderer later adds showAs when it hands the widget to the legacy renderer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MultiGroupBarChartQueryAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class MultiBarChartWidget extends AbstractRenderedChartWidget<MultiBarChartWidget> {

	private static final String VERSION = "1.0.0";

	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		// queryId goes in first so it leads the LinkedHashMap order. The putAll below cannot
		// replace it, because the non-grouping descriptor has no queryId key.
		result.put(CommonBarChartAttributes.QUERY_ID_ATTRIBUTE_NAME.getKey(), new MultiGroupBarChartQueryAttribute("", true, true));
		result.putAll(CommonBarChartAttributes.getNonGroupingBarChartDescriptor());
		return result;
	}

	/**
	 * Jackson builds the widget from its id and attributes and injects both renderers by the names
	 * the factory uses as its qualifiers.
	 */
	public MultiBarChartWidget(@JsonProperty("id") String id,
							   @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
							   @JacksonInject("multiBarChartWidgetHmlRenderer") Renderer<MultiBarChartWidget> htmlRenderer,
							   @JacksonInject("multiBarChartWidgetEditorRenderer") Renderer<MultiBarChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	protected MultiBarChartWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.multi.barchart.widget.name";
	}


}
