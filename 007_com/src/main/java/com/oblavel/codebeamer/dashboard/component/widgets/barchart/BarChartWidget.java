/*
 * Defines the legacy bar chart dashboard widget as a Jackson-mapped object. Its id and attributes
 * are read from JSON, and its HTML and editor renderers are injected by name. The attribute
 * descriptor, default title key and version come from constants and CommonBarChartAttributes.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, and written properties
 * come out in alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class BarChartWidget extends AbstractRenderedChartWidget<BarChartWidget> {

	private static final String VERSION = "1.0.0";
	
	/**
	 * The editor renderer and the factory share this legacy descriptor, so all three see the same
	 * attribute set.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		return CommonBarChartAttributes.getLegacyBarChartDescriptor();
	}
	
	/**
	 * The renderer names must be registered as Jackson injectable values under these exact keys,
	 * which match the factory constants and the editor renderer qualifier.
	 */
	public BarChartWidget(@JsonProperty(value = "id") final String id,
			  @JsonProperty(value = "attributes") final Map<String, WidgetAttribute> attributes,
			  @JacksonInject(value = "legacyBarChartWidgetHtmlRenderer") final Renderer<BarChartWidget> htmlRenderer,
			  @JacksonInject(value = "legacyBarChartWidgetEditorRenderer") final Renderer<BarChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}
	
	@Override
	protected BarChartWidget getInstance() {
		return this;
	}
	
	@Override
	public String getDefaultTitleKey() {
		return "dashboard.barchart.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
