/*
 * A dashboard chart widget that can stand in for any of several chart types, picked in the editor
 * through a rendering-mode attribute. The static descriptor methods build the editor's attribute
 * map for the picked mode. They copy that chart type's own descriptor, drop its query id for this
 * widget's own, and record the picked mode. Jackson builds instances from an id and attribute map
 * and injects the HTML and editor renderers by name. isCompatibleWith compares the stored
 * attributes against such a descriptor.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.areachart.AreaChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.MultiBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.SimpleBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.StackedBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LivePreviewWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ChartEditorRenderingModeAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;
import com.oblavel.codebeamer.dashboard.component.widgets.gaugechart.GaugeChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.piechart.PieChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.speedometer.SpeedometerChartWidget;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Unknown JSON properties are ignored on load rather than failing, and properties are written in
 * alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class UniversalChartWidget extends AbstractRenderedChartWidget<UniversalChartWidget> implements LivePreviewWidget {

	/**
	 * Returned unchanged by getVersion.
	 */
	private static final String VERSION = "1.0.0";

	/**
	 * The possible elements of this widget in editor mode.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// Passes the rendering-mode attribute's key string as the mode name, so the result depends
		// on what lookup maps that string to.
		return getDescriptor(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey().toString());
	}

	/**
	 * The possible elements of this widget in editor mode with default values.
	 */
	public static Map<String, WidgetAttribute> getDescriptor(String chartEditorRenderingMode) {
		Map<String, WidgetAttribute> result = new HashMap<>();

		// If lookup returns null the method returns an empty map, without even the query id.
		ChartEditorRenderingMode renderingMode = ChartEditorRenderingMode.lookup(chartEditorRenderingMode);

		if (renderingMode != null) {
			// Its required and validation flags are copied into each mode-specific attribute
			// below, so only the chosen mode differs from the default.
			ChartEditorRenderingModeAttribute defaultChartEditorRenderingMode = (ChartEditorRenderingModeAttribute) UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getDefaultValue();

			switch (renderingMode) {
			// The initial mode offers only the mode picker itself (plus the query id added after
			// the switch) and no chart attributes.
			case INITIAL:
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), defaultChartEditorRenderingMode);
				break;
			case PIE_CHART:
				result.putAll(PieChartWidget.getDescriptor());
				// The chart's common query id is removed so that the query id added after the
				// switch is the one this widget uses.
				result.remove(CommonChartWidgetAttributes.QUERY_ID.getKey());
				ChartEditorRenderingModeAttribute finalChartEditorRenderingMode = new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.PIE_CHART,
						defaultChartEditorRenderingMode.isRequired(), defaultChartEditorRenderingMode.isValidationRequired());
				// Put after putAll, so this entry wins over any same-keyed entry from the chart's
				// descriptor.
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), finalChartEditorRenderingMode);
				break;
			// Every chart case below follows the same three steps: copy the chart's descriptor,
			// remove its query id, then store a mode attribute naming that chart.
			case SIMPLE_BAR_CHART:
				result.putAll(SimpleBarChartWidget.getDescriptor());
				result.remove(CommonChartWidgetAttributes.QUERY_ID.getKey());
				finalChartEditorRenderingMode = new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.SIMPLE_BAR_CHART,
						defaultChartEditorRenderingMode.isRequired(), defaultChartEditorRenderingMode.isValidationRequired());
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), finalChartEditorRenderingMode);
				break;
			case STACKED_BAR_CHART:
				result.putAll(StackedBarChartWidget.getDescriptor());
				result.remove(CommonChartWidgetAttributes.QUERY_ID.getKey());
				finalChartEditorRenderingMode = new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.STACKED_BAR_CHART,
						defaultChartEditorRenderingMode.isRequired(), defaultChartEditorRenderingMode.isValidationRequired());
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), finalChartEditorRenderingMode);
				break;
			case MULTI_BAR_CHART:
				result.putAll(MultiBarChartWidget.getDescriptor());
				result.remove(CommonChartWidgetAttributes.QUERY_ID.getKey());
				finalChartEditorRenderingMode = new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.MULTI_BAR_CHART,
						defaultChartEditorRenderingMode.isRequired(), defaultChartEditorRenderingMode.isValidationRequired());
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), finalChartEditorRenderingMode);
				break;
			case AREA_CHART:
				result.putAll(AreaChartWidget.getDescriptor());
				result.remove(CommonChartWidgetAttributes.QUERY_ID.getKey());
				finalChartEditorRenderingMode = new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.AREA_CHART,
						defaultChartEditorRenderingMode.isRequired(), defaultChartEditorRenderingMode.isValidationRequired());
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), finalChartEditorRenderingMode);
				break;
			case GAUGE_CHART:
				result.putAll(GaugeChartWidget.getDescriptor());
				result.remove(CommonChartWidgetAttributes.QUERY_ID.getKey());
				finalChartEditorRenderingMode = new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.GAUGE_CHART,
						defaultChartEditorRenderingMode.isRequired(), defaultChartEditorRenderingMode.isValidationRequired());
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), finalChartEditorRenderingMode);
				break;
			case SPEEDOMETER_CHART:
				result.putAll(SpeedometerChartWidget.getDescriptor());
				result.remove(CommonChartWidgetAttributes.QUERY_ID.getKey());
				finalChartEditorRenderingMode = new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.SPEEDOMETER_CHART,
						defaultChartEditorRenderingMode.isRequired(), defaultChartEditorRenderingMode.isValidationRequired());
				result.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), finalChartEditorRenderingMode);
				break;
			// Any other mode adds nothing here and still gets the query id below.
			default:
				break;
			}
			// Runs after the switch for every non-null mode, so it overrides any query id entry
			// put earlier.
			result.put(UniversalChartWidgetAttributes.QUERY_ID.getKey(), UniversalChartWidgetAttributes.QUERY_ID.getDefaultValue());
		}
		return result;
	}

	/**
	 * Jackson calls this with the JSON id and attributes, while the two renderers come from
	 * injectable values registered under the given names.
	 */
	public UniversalChartWidget(
			@JsonProperty("id") String id,
			@JsonProperty("attributes") Map<String,WidgetAttribute> attributes,
			@JacksonInject("universalChartWidgetHtmlRenderer") Renderer<UniversalChartWidget> htmlRenderer,
			@JacksonInject("universalChartWidgetEditorRenderer") Renderer<UniversalChartWidget> editorRenderer)
	{
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Lets the self-typed base class hand back this concrete widget.
	 */
	@Override
	protected UniversalChartWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		// Message key for the default title, not the text itself.
		return "dashboard.universal.chart.widget.name";
	}

	/**
	 * Checks that all required attributes are present.
	 *
	 * @param renderingContext
	 * 			Current rendering context
	 * @param descriptor
	 * 			Attribute/definition map
	 * @return true if all the required attributes are present
	 */
	public boolean isCompatibleWith(RenderingContext renderingContext, Map<String, WidgetAttribute> descriptor) {
		// A null descriptor throws NullPointerException with the message "The value descriptor
		// must not be null."; renderingContext is not checked, so a null one fails on the next
		// call.
		Validate.notNull(descriptor, "The value %s must not be null.", "descriptor");

		boolean result = true;

		// The context value must be a Boolean or absent; any other type throws ClassCastException
		// here.
		Boolean skipAttributeCompatibilityTest = (Boolean) renderingContext.getAttribute(RenderingContextAttribute.SKIP_ATTRIBUTE_COMPATIBILITY_TEST);

		// The check runs when the flag is absent or false; when it is true the method returns true
		// without looking at attributes.
		if (skipAttributeCompatibilityTest == null || skipAttributeCompatibilityTest.equals(Boolean.FALSE)) {
			// The query id is exempt even when the descriptor marks it required.
			String queryIdKey = CommonChartWidgetAttributes.QUERY_ID.getKey();

			// Only descriptor keys missing from the widget's attributes matter, and the loop stops
			// at the first missing required one. Example: descriptor {title: required, queryId:
			// required} with attributes {} gives false because title is missing; with attributes
			// {title} it gives true.
			for (String referenceAttribute : descriptor.keySet()) {
				if (!attributes.containsKey(referenceAttribute)) {
					if (descriptor.get(referenceAttribute).isRequired() && !queryIdKey.equals(referenceAttribute)) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public String getVersion() {
		// Reports the fixed VERSION string of this widget.
		return VERSION;
	}
}
