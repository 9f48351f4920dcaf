/*
 * Defines the single-group bar chart widget: its attribute descriptor, its construction from JSON,
 * and the version and title key it reports. Unlike the multi widget, its descriptor keeps the
 * grouping field and uses a single-group queryId attribute.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.SingleGroupBarChartQueryAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class SimpleBarChartWidget extends AbstractRenderedChartWidget<SimpleBarChartWidget> {

	private static final String VERSION = "1.0.0";

	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		// queryId is put first so it leads the map order. getBarChartDescriptor has no queryId or
		// showAs key, so the putAll below adds the other attributes after it without replacing it.
		result.put(CommonBarChartAttributes.QUERY_ID_ATTRIBUTE_NAME.getKey(), new SingleGroupBarChartQueryAttribute("", true, true));
		result.putAll(CommonBarChartAttributes.getBarChartDescriptor());
		return result;
	}

	/**
	 * Jackson supplies id and attributes from JSON and injects the renderers named
	 * simpleBarChartWidgetHmlRenderer and simpleBarChartWidgetEditorRenderer.
	 */
	public SimpleBarChartWidget(@JsonProperty("id") String id,
								@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
								@JacksonInject("simpleBarChartWidgetHmlRenderer") Renderer<SimpleBarChartWidget> htmlRenderer,
								@JacksonInject("simpleBarChartWidgetEditorRenderer") Renderer<SimpleBarChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	protected SimpleBarChartWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.simple.barchart.widget.name";
	}

}
