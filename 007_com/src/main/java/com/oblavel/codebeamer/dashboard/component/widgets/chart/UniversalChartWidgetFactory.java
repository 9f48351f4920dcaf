/*
 * Creates universal chart widgets whose attribute descriptor depends on a chart-editor rendering
 * mode, and wires them to the HTML and editor renderer beans named by the constants below.
 * createInstance turns an optional sub-type into a one-entry attribute map. getAttributes resolves
 * that map to a descriptor or rejects it, and newInstance builds the widget with a random UUID.
 * The attribute mapper and the stored renderers come from AbstractWidgetFactory.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.SubTypeWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.exception.ValidationErrorType;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetFieldValidationException;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Universal chart widget factory class.
 *
 */
@Component
public class UniversalChartWidgetFactory extends AbstractWidgetFactory<UniversalChartWidget> implements SubTypeWidgetFactory<UniversalChartWidget> {

    /**
     * Shared by both failures in getAttributes, whether the mode is missing or not recognised; the
     * ValidationErrorType tells them apart.
     */
    private static final String EXCEPTION_MESSAGE = "Widget type attribute is missing from widget.";

    /**
     * The same constants feed the constructor qualifiers and the name getters, so the injected
     * beans and the reported names cannot drift apart.
     */
    private static final String EDITOR_RENDERER_NAME = "universalChartWidgetEditorRenderer";
    private static final String HTML_RENDERER_NAME = "universalChartWidgetHtmlRenderer";

    @Autowired
    public UniversalChartWidgetFactory(@Qualifier(value = HTML_RENDERER_NAME) final Renderer<UniversalChartWidget> htmlRenderer,
            @Qualifier(value = EDITOR_RENDERER_NAME) final Renderer<UniversalChartWidget> editorRenderer, final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<UniversalChartWidget> getType() {
        return UniversalChartWidget.class;
    }

    /**
     * A blank or null sub-type leaves the map empty, so getAttributes falls back to the default
     * mode. A non-blank sub-type that matches no mode raises a WidgetFieldValidationException.
     */
    @Override
    public UniversalChartWidget createInstance(final String subType) {
        Map<String, String> attributes = new HashMap<String, String>(1);
        if (StringUtils.isNotBlank(subType)) {
            attributes.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), subType);
        }
        // Every new widget gets a fresh random UUID as its id.
        return newInstance(UUID.randomUUID().toString(), getAttributes(attributes), getHtmlRenderer(), getEditorRenderer());
    }

    @Override
    protected UniversalChartWidget newInstance(final String id, final Map<String, WidgetAttribute> descriptor, final Renderer<UniversalChartWidget> widgetHtmlRenderer,
            final Renderer<UniversalChartWidget> widgetEditorRenderer) {
        return new UniversalChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return UniversalChartWidget.getDescriptor();
    }

    @Override
    protected String getHtmlRendererName() {
        return HTML_RENDERER_NAME;
    }

    @Override
    protected String getEditorRendererName() {
        return EDITOR_RENDERER_NAME;
    }

    /**
     * Takes a mutable map. When validation fails it writes the INITIAL mode into the caller's map
     * before throwing, so a caller that catches the exception finds the map reset to the initial
     * mode.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes(final Map<String, String> attributes) {
        final Map<String, WidgetAttribute> result;
        if (!attributes.isEmpty()) {
            final String chartEditorRenderingMode = attributes.get(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey());

            // A non-empty map without the mode key, for example one that holds only a query id, is
            // rejected with NOT_PRESENT.
            if (chartEditorRenderingMode == null) {
                attributes.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), ChartEditorRenderingMode.INITIAL.getName());
                throw new WidgetFieldValidationException(EXCEPTION_MESSAGE, ValidationErrorType.NOT_PRESENT);
            }

            result = UniversalChartWidget.getDescriptor(chartEditorRenderingMode);

            // An empty descriptor means the mode string was not recognised, e.g. {mode: "foo"}
            // ends here with UNKNOWN.
            if (result.isEmpty()) {
                attributes.put(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey(), ChartEditorRenderingMode.INITIAL.getName());
                throw new WidgetFieldValidationException(EXCEPTION_MESSAGE, ValidationErrorType.UNKNOWN);
            }
        } else {
            // With no attributes, the descriptor for the mode attribute's default value is used,
            // converted to a string as getDescriptor expects.
            result = UniversalChartWidget.getDescriptor(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getDefaultValue().getValue()
                    .toString());
        }
        return result;
    }
}
