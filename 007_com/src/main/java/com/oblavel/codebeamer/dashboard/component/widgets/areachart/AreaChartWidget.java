/*
 * Defines the area chart dashboard widget. Jackson builds it from the JSON "id" and "attributes"
 * values, injects the HTML and editor renderers by name, and passes everything to the parent chart
 * widget class. The static descriptor starts from the parent chart descriptor and adapts it so the
 * chart is driven by dates: the query and grouping-field attributes become date-based variants,
 * chart ordering is removed, and width is replaced when present. The editor renderer and factory
 * in this package both read this descriptor.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.areachart;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.DateBasedQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.DateFilteringQueryFieldAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.RestrictedDimensionAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, and alphabetic ordering keeps
 * the serialized output stable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class AreaChartWidget extends AbstractRenderedChartWidget<AreaChartWidget> {

	private static final String VERSION = "1.0.0";
	public static final String VERTICAL_ATTRIBUTE_NAME = "vertical";

    public AreaChartWidget(@JsonProperty("id") String id, @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
                           @JacksonInject("areaChartWidgetHtmlRenderer") Renderer<AreaChartWidget> htmlRenderer,
                           @JacksonInject("areaChartWidgetEditorRenderer") Renderer<AreaChartWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Returns this instance as the given Widget instance.
     * @return this instance as the given Widget descendant
     */
    @Override
    protected AreaChartWidget getInstance() {
        // Returning this gives the generic parent the concrete widget type without a cast.
        return this;
    }

    public static Map<String, WidgetAttribute> getDescriptor() {
		// Works on the map the parent descriptor returns, so the steps below edit that map
		// directly.
		Map<String, WidgetAttribute> result = AbstractRenderedChartWidget.getDescriptor();

		// Both entries are replaced, not added, so the parent's plain versions of these attributes
		// do not remain.
		result.put(QUERY_ID_ATTRIBUTE_NAME, new DateBasedQueryIdAttribute("", true, false));
		result.put(GROUPING_FIELD_ATTRIBUTE_NAME, new DateFilteringQueryFieldAttribute("", true, false));
		// Area charts offer no ordering choice, so the editor shows no field for it.
		result.remove(CommonChartWidgetAttributes.CHART_ORDERING.getKey());

		WidgetAttribute widthAttribute = result.get(CommonChartWidgetAttributes.WIDTH.getKey());
		// Width is replaced only when the parent already defines it, so a missing width entry is
		// never added.
		if (widthAttribute != null) {
			WidgetAttribute defaultValue = new RestrictedDimensionAttribute(0, false, false);


			result.put(CommonChartWidgetAttributes.WIDTH.getKey(), defaultValue);
		}

		return result;
	}

	@Override
	public String getDefaultTitleKey() {
		// This is the same message key that AreaChartWidgetInformation returns as the widget name.
		return "dashboard.areachart.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
