/*
 * Builds the editor form for a universal chart widget. It uses the widget's chart-editor rendering
 * mode to pick one of seven chart-specific editor renderers, then combines that output with the
 * shared query and mode fields. render reads the mode and calls renderChartEditor, which checks
 * compatibility, clones the widget through the matching factory and renders the clone with a
 * copied rendering context that forbids the query-id fields. renderEditor then either returns
 * those chart fields alone for an incremental render, or wraps them in a Velocity template
 * together with the common fields and a live-preview script URL. The instance only holds
 * collaborators injected once in the constructor, so it keeps no per-request state.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.InternalWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.widgets.areachart.AreaChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.BarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.MultiBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.SimpleBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.StackedBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ChartEditorRenderingModeAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;
import com.oblavel.codebeamer.dashboard.component.widgets.gaugechart.GaugeChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.piechart.PieChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.speedometer.SpeedometerChartWidget;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Universal chart widget editor renderer class.
 *
 */
@Component
@Qualifier(value = "universalChartWidgetEditorRenderer")
public class UniversalChartWidgetEditorRenderer implements Renderer<UniversalChartWidget> {

    /**
     * Thrown by render when the mode attribute is present but its value is null; it has package
     * visibility so code in this package can match the text.
     */
    static final String EDITOR_MODE_EXCEPTION_MESSAGE = "chartEditorRenderingMode attribute is missing from widget.";
    /**
     * MessageFormat pattern where {0} is the widget name passed to renderChartEditor and {1} is
     * the widget's attribute map as text, e.g. "Rendering PieChartWidget editor for this widget is
     * not possible, attributes are: {...}".
     */
    static final String INCOMPATIBLE_CHART_EXCEPTION_MESSAGE = "Rendering {0} editor for this widget is not possible, attributes are: {1}";

    /**
     * Relative script path; renderEditor prefixes the request context path and passes it through
     * UrlVersioned.buildUrl before handing it to the template.
     */
    private static final String LIVE_PREVIEW_JS_URL = "/js/dashboard/livePreview.js";
    /**
     * String.format pattern used by Validate.notNull; %s receives the checked name, so a null
     * templateRenderer fails with "The value templateRenderer must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
    /**
     * Template used only for full renders; incremental renders never touch it.
     */
    private static final String EDITOR_TEMPLATE = "universal-chart-widget-editor.vm";

    /**
     * Collaborators for the common part of the editor: the template engine, the two field
     * renderers shown above every chart type, and the factories that build their contexts.
     */
    private final TemplateRenderer templateRenderer;
    private final WidgetEditorFieldRenderer<QueryIdAttribute> queryIdAttributeFieldRenderer;
    private final WidgetEditorFieldRenderer<ChartEditorRenderingModeAttribute> chartEditorRenderingModeRenderer;
    private final RenderingContextFactory renderingContextFactory;
    private final WidgetEditorFieldRenderingContextFactory widgetEditorFieldRenderingContextFactory;

    /**
     * Each rendering mode has a factory and renderer pair: the factory clones the universal widget
     * into the concrete chart type and the renderer produces that type's editor fields.
     */
    private final InternalWidgetFactory<PieChartWidget> pieChartWidgetFactory;
    private final Renderer<PieChartWidget> pieChartWidgetEditorRenderer;

    private final InternalWidgetFactory<AreaChartWidget> areaChartWidgetFactory;
    private final Renderer<AreaChartWidget> areaChartWidgetEditorRenderer;

    /**
     * The simple, stacked and multi bar modes all use the BarChartWidget type, so only the bean
     * qualifiers keep their factories and renderers apart.
     */
    private final InternalWidgetFactory<BarChartWidget> simpleBarChartWidgetFactory;
    private final Renderer<BarChartWidget> simpleBarChartWidgetEditorRenderer;

    private final InternalWidgetFactory<BarChartWidget> stackedBarChartWidgetFactory;
    private final Renderer<BarChartWidget> stackedBarChartWidgetEditorRenderer;

    private final InternalWidgetFactory<BarChartWidget> multiBarChartWidgetFactory;
    private final Renderer<BarChartWidget> multiBarChartWidgetEditorRenderer;

    private final InternalWidgetFactory<GaugeChartWidget> gaugeChartWidgetFactory;
    private final Renderer<GaugeChartWidget> gaugeChartWidgetEditorRenderer;

    private final InternalWidgetFactory<SpeedometerChartWidget> speedometerChartWidgetFactory;
    private final Renderer<SpeedometerChartWidget> speedometerChartWidgetEditorRenderer;

    /**
     * Constructor injection; the qualifiers are needed because several beans share each generic
     * interface type. Each argument is checked with Validate.notNull before any field is set, so a
     * missing bean fails construction with a NullPointerException naming the parameter.
     */
    @Autowired
    public UniversalChartWidgetEditorRenderer(final TemplateRenderer templateRenderer,
            @Qualifier(value = "storedQueryEditorRenderer") final WidgetEditorFieldRenderer<QueryIdAttribute> queryIdAttributeFieldRenderer,
            @Qualifier(value = "chartEditorRenderingModeRenderer") final WidgetEditorFieldRenderer<ChartEditorRenderingModeAttribute> chartEditorRenderingModeRenderer,
            final WidgetEditorFieldRenderingContextFactory widgetEditorFieldRenderingContextFactory,
            final RenderingContextFactory renderingContextFactory,
            @Qualifier(value = "pieChartWidgetFactory") final InternalWidgetFactory<PieChartWidget> pieChartWidgetFactory,
            @Qualifier(value = "pieChartWidgetEditorRenderer") final Renderer<PieChartWidget> pieChartWidgetEditorRenderer,
            @Qualifier(value = "areaChartWidgetFactory") final InternalWidgetFactory<AreaChartWidget> areaChartWidgetFactory,
            @Qualifier(value = "areaChartWidgetEditorRenderer") final Renderer<AreaChartWidget> areaChartWidgetEditorRenderer,
            @Qualifier(value = "simpleBarChartWidgetFactory") final InternalWidgetFactory<BarChartWidget> simpleBarChartWidgetFactory,
            @Qualifier(value = "simpleBarChartWidgetEditorRenderer") final Renderer<BarChartWidget> simpleBarChartWidgetEditorRenderer,
            @Qualifier(value = "stackedBarChartWidgetFactory") final InternalWidgetFactory<BarChartWidget> stackedBarChartWidgetFactory,
            @Qualifier(value = "stackedBarChartWidgetEditorRenderer") final Renderer<BarChartWidget> stackedBarChartWidgetEditorRenderer,
            @Qualifier(value = "multiBarChartWidgetFactory") final InternalWidgetFactory<BarChartWidget> multiBarChartWidgetFactory,
            @Qualifier(value = "multiBarChartWidgetEditorRenderer") final Renderer<BarChartWidget> multiBarChartWidgetEditorRenderer,
            @Qualifier(value = "gaugeChartWidgetFactory") final InternalWidgetFactory<GaugeChartWidget> gaugeChartWidgetFactory,
            @Qualifier(value = "gaugeChartWidgetEditorRenderer") final Renderer<GaugeChartWidget> gaugeChartWidgetEditorRenderer,
            @Qualifier(value = "speedometerChartWidgetFactory") final InternalWidgetFactory<SpeedometerChartWidget> speedometerChartWidgetFactory,
            @Qualifier(value = "speedometerChartWidgetEditorRenderer") final Renderer<SpeedometerChartWidget> speedometerChartWidgetEditorRenderer) {
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(queryIdAttributeFieldRenderer, NULL_MESSAGE_FORMAT, "queryIdAttributeFieldRenderer");
        Validate.notNull(chartEditorRenderingModeRenderer, NULL_MESSAGE_FORMAT, "chartEditorRenderingModeRenderer");
        Validate.notNull(widgetEditorFieldRenderingContextFactory, NULL_MESSAGE_FORMAT, "widgetEditorFieldRenderingContextFactory");
        Validate.notNull(renderingContextFactory, NULL_MESSAGE_FORMAT, "renderingContextFactory");
        Validate.notNull(pieChartWidgetFactory, NULL_MESSAGE_FORMAT, "pieChartWidgetFactory");
        Validate.notNull(pieChartWidgetEditorRenderer, NULL_MESSAGE_FORMAT, "pieChartWidgetEditorRenderer");
        Validate.notNull(areaChartWidgetFactory, NULL_MESSAGE_FORMAT, "areaChartWidgetFactory");
        Validate.notNull(areaChartWidgetEditorRenderer, NULL_MESSAGE_FORMAT, "areaChartWidgetEditorRenderer");
        Validate.notNull(simpleBarChartWidgetFactory, NULL_MESSAGE_FORMAT, "simpleBarChartWidgetFactory");
        Validate.notNull(simpleBarChartWidgetEditorRenderer, NULL_MESSAGE_FORMAT, "simpleBarChartWidgetEditorRenderer");
        Validate.notNull(stackedBarChartWidgetFactory, NULL_MESSAGE_FORMAT, "stackedBarChartWidgetFactory");
        Validate.notNull(stackedBarChartWidgetEditorRenderer, NULL_MESSAGE_FORMAT, "stackedBarChartWidgetEditorRenderer");
        Validate.notNull(multiBarChartWidgetFactory, NULL_MESSAGE_FORMAT, "multiBarChartWidgetFactory");
        Validate.notNull(multiBarChartWidgetEditorRenderer, NULL_MESSAGE_FORMAT, "multiBarChartWidgetEditorRenderer");
        Validate.notNull(gaugeChartWidgetFactory, NULL_MESSAGE_FORMAT, "gaugeChartWidgetFactory");
        Validate.notNull(gaugeChartWidgetEditorRenderer, NULL_MESSAGE_FORMAT, "gaugeChartWidgetEditorRenderer");
        Validate.notNull(speedometerChartWidgetFactory, NULL_MESSAGE_FORMAT, "speedometerChartWidgetFactory");
        Validate.notNull(speedometerChartWidgetEditorRenderer, NULL_MESSAGE_FORMAT, "speedometerChartWidgetEditorRenderer");

        this.templateRenderer = templateRenderer;
        this.queryIdAttributeFieldRenderer = queryIdAttributeFieldRenderer;
        this.chartEditorRenderingModeRenderer = chartEditorRenderingModeRenderer;
        this.widgetEditorFieldRenderingContextFactory = widgetEditorFieldRenderingContextFactory;
        this.renderingContextFactory = renderingContextFactory;

        this.pieChartWidgetFactory = pieChartWidgetFactory;
        this.pieChartWidgetEditorRenderer = pieChartWidgetEditorRenderer;

        this.areaChartWidgetFactory = areaChartWidgetFactory;
        this.areaChartWidgetEditorRenderer = areaChartWidgetEditorRenderer;

        this.simpleBarChartWidgetFactory = simpleBarChartWidgetFactory;
        this.simpleBarChartWidgetEditorRenderer = simpleBarChartWidgetEditorRenderer;

        this.stackedBarChartWidgetFactory = stackedBarChartWidgetFactory;
        this.stackedBarChartWidgetEditorRenderer = stackedBarChartWidgetEditorRenderer;

        this.multiBarChartWidgetFactory = multiBarChartWidgetFactory;
        this.multiBarChartWidgetEditorRenderer = multiBarChartWidgetEditorRenderer;

        this.gaugeChartWidgetFactory = gaugeChartWidgetFactory;
        this.gaugeChartWidgetEditorRenderer = gaugeChartWidgetEditorRenderer;

        this.speedometerChartWidgetFactory = speedometerChartWidgetFactory;
        this.speedometerChartWidgetEditorRenderer = speedometerChartWidgetEditorRenderer;
    }

    /**
     * Produces the whole editor, or only the chart-specific fields when the context asks for an
     * incremental render. Both arguments must be non-null, and the widget's attribute map must
     * contain the rendering-mode key.
     */
    @Override
    public String render(final RenderingContext renderingContext, final UniversalChartWidget widget) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        String result = StringUtils.EMPTY;

        // Anything other than a Boolean counts as false. A missing attribute or the String "true"
        // both give a full template render.
        Object incrementalRenderAttribute = renderingContext.getAttribute(RenderingContextAttribute.INCREMENTAL_RENDER_ATTRIBUTE);
        Boolean incrementalRender =
                (incrementalRenderAttribute != null && incrementalRenderAttribute instanceof Boolean) ? (Boolean) incrementalRenderAttribute
                        : Boolean.FALSE;

        // The value is cast to ChartEditorRenderingMode, so the attribute must hold that type. A
        // missing key would fail on getValue, and only a null value reaches the
        // WidgetRenderingException below.
        final ChartEditorRenderingMode renderingMode = (ChartEditorRenderingMode) widget.getAttributes()
                .get(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey()).getValue();

        if (renderingMode != null) {
            String fields = StringUtils.EMPTY;

            // Each case passes the target type's descriptor (for the compatibility check), its
            // renderer and factory, and a name used only in the error message.
            switch (renderingMode) {
                case PIE_CHART:
                    fields = renderChartEditor(widget, renderingContext, PieChartWidget.getDescriptor(), pieChartWidgetEditorRenderer, pieChartWidgetFactory,
                            "PieChartWidget");
                    break;

                case SIMPLE_BAR_CHART:
                    fields = renderChartEditor(widget, renderingContext, SimpleBarChartWidget.getDescriptor(), simpleBarChartWidgetEditorRenderer,
                            simpleBarChartWidgetFactory, "SimpleBarChartWidget");
                    break;

                case STACKED_BAR_CHART:
                    fields = renderChartEditor(widget, renderingContext, StackedBarChartWidget.getDescriptor(), stackedBarChartWidgetEditorRenderer,
                            stackedBarChartWidgetFactory, "StackedBarChartWidget");
                    break;

                case MULTI_BAR_CHART:
                    fields = renderChartEditor(widget, renderingContext, MultiBarChartWidget.getDescriptor(), multiBarChartWidgetEditorRenderer,
                            multiBarChartWidgetFactory, "MultiBarChartWidget");
                    break;

                case AREA_CHART:
                    fields = renderChartEditor(widget, renderingContext, AreaChartWidget.getDescriptor(), areaChartWidgetEditorRenderer, areaChartWidgetFactory,
                            "AreaChartWidget");
                    break;

                case GAUGE_CHART:
                    fields = renderChartEditor(widget, renderingContext, GaugeChartWidget.getDescriptor(), gaugeChartWidgetEditorRenderer,
                            gaugeChartWidgetFactory, "GaugeChartWidget");
                    break;

                case SPEEDOMETER_CHART:
                    fields = renderChartEditor(widget, renderingContext, SpeedometerChartWidget.getDescriptor(), speedometerChartWidgetEditorRenderer,
                            speedometerChartWidgetFactory, "SpeedometerChartWidget");
                    break;

                // INITIAL and any mode not listed leave fields empty. A full render then shows
                // only the common editors, and an incremental render returns an empty string.
                case INITIAL:
                default:
                    // Nothing to do here...
                    break;
            }

            // The incremental flag is always a non-null Boolean here, which renderEditor relies on
            // when it calls equals.
            result = renderEditor(widget, renderingContext, incrementalRender, fields);
        } else {
            throw new WidgetRenderingException(EDITOR_MODE_EXCEPTION_MESSAGE);
        }

        return result;
    }

    /**
     * Chooses between returning the chart fields as they are and rendering the complete form. Only
     * the full path renders the common editors and builds a URL from the request.
     */
    private String renderEditor(final UniversalChartWidget widget, final RenderingContext renderingContext, final Boolean incrementalRender,
            final String fields) {
        String result = StringUtils.EMPTY;

        if (incrementalRender.equals(Boolean.TRUE)) {
            result = fields;
        } else {
            // The template receives three variables: the common fields, the chart-specific fields
            // and the script URL. Renaming any of them means changing the template too.
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("commonEditorFields", renderCommonEditors(widget, renderingContext));
            velocityContext.put("chartSpecificEditorFields", fields);
            // The context path is prepended because buildUrl gets a root-relative path; with
            // context path "/cb" the URL starts "/cb/js/dashboard/livePreview.js", plus whatever
            // versioning buildUrl adds.
            velocityContext.put("livePreviewJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(LIVE_PREVIEW_JS_URL));

            // Renders with the request's locale.
            result = templateRenderer.renderTemplateOnPath(EDITOR_TEMPLATE, velocityContext,
                    new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
        }

        return result;
    }

    /**
     * Renders the query-id field and then the mode field, in that order. Each one is rendered only
     * when its renderer says it can handle the attribute, and each gets its own field context
     * keyed by that attribute. If neither renders, the result is an empty string.
     */
    private String renderCommonEditors(final UniversalChartWidget widget, final RenderingContext renderingContext) {
        final StringBuilder result = new StringBuilder();

        WidgetAttribute queryId = widget.getAttributes().get(UniversalChartWidgetAttributes.QUERY_ID.getKey());
        // The capability check guards the cast to QueryIdAttribute below; a null or differently
        // typed attribute is simply skipped as long as the renderer rejects it.
        if (queryIdAttributeFieldRenderer.isCapableOfRenderingAttribute(queryId)) {
            WidgetEditorFieldRenderingContext widgetEditorFieldRenderingContext = widgetEditorFieldRenderingContextFactory.createInstance(
                    renderingContext.getUser(), renderingContext.getRequest(), renderingContext.getDashboard(), renderingContext.getAttributes(),
                    UniversalChartWidgetAttributes.QUERY_ID.getKey());
            result.append(queryIdAttributeFieldRenderer.render(widgetEditorFieldRenderingContext, (QueryIdAttribute) queryId));
        }

        WidgetAttribute chartEditorRenderingMode = widget.getAttributes().get(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey());
        // The same guard protects the cast to ChartEditorRenderingModeAttribute.
        if (chartEditorRenderingModeRenderer.isCapableOfRenderingAttribute(chartEditorRenderingMode)) {
            WidgetEditorFieldRenderingContext widgetEditorFieldRenderingContext = widgetEditorFieldRenderingContextFactory.createInstance(
                    renderingContext.getUser(), renderingContext.getRequest(), renderingContext.getDashboard(), renderingContext.getAttributes(),
                    UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey());
            result.append(chartEditorRenderingModeRenderer.render(widgetEditorFieldRenderingContext, (ChartEditorRenderingModeAttribute) chartEditorRenderingMode));
        }

        return result.toString();
    }

    /**
     * Raw Renderer and InternalWidgetFactory types let one method serve all seven chart types, so
     * unchecked warnings are suppressed. The caller must pair each factory with a renderer of the
     * same widget type.
     */
    @SuppressWarnings("unchecked")
    private String renderChartEditor(final UniversalChartWidget widget, final RenderingContext renderingContext, final Map<String, WidgetAttribute> descriptor,
            final Renderer renderer, final InternalWidgetFactory widgetFactory, final String widgetName) {
        String result = StringUtils.EMPTY;

        // The widget must be compatible with the target descriptor under this context. Otherwise
        // the exception reports the chart name and the full attribute map.
        if (widget.isCompatibleWith(renderingContext, descriptor)) {
            // The clone copies the id, title, pinned flag, pinned layout and attributes, so the
            // chart editor sees the same values as the universal widget.
            Widget tempWidget = widgetFactory.createClone(widget.getId(), widget.getTitle(), widget.isPinned(), widget.getPinnedLayout(),
                    widget.getAttributes());
            // The chart renderer gets a derived context that marks the query-id fields as
            // forbidden, because the query field is already rendered once among the common
            // editors.
            result = renderer.render(createNewRenderingContext(renderingContext), tempWidget);
        } else {
            Object[] messageArgs = { widgetName, widget.getAttributes().toString() };
            throw new WidgetRenderingException(MessageFormat.format(INCOMPATIBLE_CHART_EXCEPTION_MESSAGE, messageArgs));
        }
        return result;
    }

    /**
     * Copies the attributes into a new HashMap so the caller's context is left unchanged, and adds
     * the forbidden-field list. Only the request, the dashboard and that map go into the new
     * context.
     */
    private RenderingContext createNewRenderingContext(final RenderingContext renderingContext) {
        Map<RenderingContextAttribute, Object> attributes = new HashMap<RenderingContextAttribute, Object>();
        attributes.putAll(renderingContext.getAttributes());

        // Both the generic chart query-id key and the universal chart one are listed, so the
        // forbidden list covers whichever key the cloned chart's fields use.
        List<String> forbiddenFields = new ArrayList<String>(2);
        forbiddenFields.add(CommonChartWidgetAttributes.QUERY_ID.getKey());
        forbiddenFields.add(UniversalChartWidgetAttributes.QUERY_ID.getKey());
        // put replaces any forbidden-field list copied from the original context instead of
        // merging with it.
        attributes.put(RenderingContextAttribute.FORBIDDEN_FIELDS, forbiddenFields);

        RenderingContext result = renderingContextFactory.createInstance(renderingContext.getRequest(), renderingContext.getDashboard(), attributes);
        return result;
    }
}
