/*
 * Model of the stacked bar chart widget, which Jackson deserializes from an id and an attribute
 * map, injecting its two renderers by name. The static getDescriptor defines the attributes the
 * widget accepts, and the remaining behaviour comes from AbstractRenderedChartWidget. getInstance
 * returns this widget so that base class can work with the self-typed generic.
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

/**
 * Unknown JSON properties are skipped instead of causing a failure, and properties are written in
 * alphabetical order.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonPropertyOrder(alphabetic = true)
public class StackedBarChartWidget extends AbstractRenderedChartWidget<StackedBarChartWidget> {

	private static final String VERSION = "1.0.0";

	public static Map<String, WidgetAttribute> getDescriptor() {
		// Each call builds a new LinkedHashMap, so callers may change the result. Insertion order
		// keeps the query attribute first, and putAll would overwrite it if the shared
		// non-grouping descriptor held the same key.
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();

		// @formatter:off
		result.put( CommonBarChartAttributes.QUERY_ID_ATTRIBUTE_NAME.getKey(), new MultiGroupBarChartQueryAttribute( "", true, true ) );
		result.putAll( CommonBarChartAttributes.getNonGroupingBarChartDescriptor() );
		// @formatter:on

		return result;
	}

	public StackedBarChartWidget( @JsonProperty( "id" ) final String id,
			@JsonProperty( "attributes" ) final Map<String, WidgetAttribute> attributes,
			@JacksonInject( "stackedBarChartWidgetHmlRenderer" ) final Renderer<StackedBarChartWidget> htmlRenderer,
			@JacksonInject( "stackedBarChartWidgetEditorRenderer" ) final Renderer<StackedBarChartWidget> editorRenderer ) {
		super( id, attributes, htmlRenderer, editorRenderer );
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	protected StackedBarChartWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.stacked.barchart.widget.name";
	}
}
