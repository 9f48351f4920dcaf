/*
 * Renders a universal chart widget as HTML by handing the work to one of seven chart-specific
 * renderers. The widget's chart editor rendering mode attribute picks the chart kind. For that
 * kind, `render` passes the matching descriptor, renderer and factory to `renderChart`.
 * `renderChart` checks that the widget is compatible with the descriptor and then asks the factory
 * for a clone. The clone's attributes come from `createAttributes`, which copies the universal
 * query id under the common chart key. The delegate renderer then renders that clone, not the
 * original widget. All collaborators are injected once through the constructor and are only read
 * afterwards.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.InternalWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.widgets.areachart.AreaChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.BarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.MultiBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.SimpleBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.barchart.StackedBarChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;
import com.oblavel.codebeamer.dashboard.component.widgets.gaugechart.GaugeChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.piechart.PieChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.speedometer.SpeedometerChartWidget;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * HTML renderer for universal chart widget.
 * It delegates rendering to the proper chart renderer based on {@link UniversalChartWidgetAttributes#CHART_EDITOR_RENDERING_MODE} attribute value.
 */
@Component
@Qualifier("universalChartWidgetHtmlRenderer")
public class UniversalChartWidgetHtmlRenderer implements Renderer<UniversalChartWidget> {

    /**
     * Used with Validate.notNull, which fills the single %s with the parameter name: for "widget"
     * the message reads "The value widget must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    /**
     * Each chart kind needs a factory and a renderer for the same widget type; the factory builds
     * a widget the renderer accepts, so the two must stay paired.
     */
    private final InternalWidgetFactory<PieChartWidget> pieChartWidgetFactory;
    private final Renderer<PieChartWidget> pieChartWidgetHtmlRenderer;

    private final InternalWidgetFactory<AreaChartWidget> areaChartWidgetFactory;
    private final Renderer<AreaChartWidget> areaChartWidgetHtmlRenderer;

    /**
     * Three pairs share the BarChartWidget type, so only the qualifiers in the constructor tell
     * the simple, stacked and multi bar beans apart.
     */
    private final InternalWidgetFactory<BarChartWidget> simpleBarChartWidgetFactory;
    private final Renderer<BarChartWidget> simpleBarChartWidgetHmlRenderer;

    private final InternalWidgetFactory<BarChartWidget> stackedBarChartWidgetFactory;
    private final Renderer<BarChartWidget> stackedBarChartWidgetHmlRenderer;

    private final InternalWidgetFactory<BarChartWidget> multiBarChartWidgetFactory;
    private final Renderer<BarChartWidget> multiBarChartWidgetHmlRenderer;

    private final InternalWidgetFactory<GaugeChartWidget> gaugeChartWidgetFactory;
    private final Renderer<GaugeChartWidget> gaugeChartWidgetHtmlRenderer;

    private final InternalWidgetFactory<SpeedometerChartWidget> speedometerChartWidgetFactory;
    private final Renderer<SpeedometerChartWidget> speedometerChartWidgetHtmlRenderer;

    /**
     * Spring resolves each parameter by its qualifier name, so renaming a bean breaks the wiring
     * here even though the generic types still match.
     */
    @Autowired
    public UniversalChartWidgetHtmlRenderer(
            @Qualifier("pieChartWidgetFactory") InternalWidgetFactory<PieChartWidget> pieChartWidgetFactory,
            @Qualifier("pieChartWidgetHtmlRenderer") Renderer<PieChartWidget> pieChartWidgetHtmlRenderer,
            @Qualifier("areaChartWidgetFactory") InternalWidgetFactory<AreaChartWidget> areaChartWidgetFactory,
            @Qualifier("areaChartWidgetHtmlRenderer") Renderer<AreaChartWidget> areaChartWidgetHtmlRenderer,
            @Qualifier("simpleBarChartWidgetFactory") InternalWidgetFactory<BarChartWidget> simpleBarChartWidgetFactory,
            @Qualifier("simpleBarChartWidgetHmlRenderer") Renderer<BarChartWidget> simpleBarChartWidgetHmlRenderer,
            @Qualifier("stackedBarChartWidgetFactory") InternalWidgetFactory<BarChartWidget> stackedBarChartWidgetFactory,
            @Qualifier("stackedBarChartWidgetHmlRenderer") Renderer<BarChartWidget> stackedBarChartWidgetHmlRenderer,
            @Qualifier("multiBarChartWidgetFactory") InternalWidgetFactory<BarChartWidget> multiBarChartWidgetFactory,
            @Qualifier("multiBarChartWidgetHmlRenderer") Renderer<BarChartWidget> multiBarChartWidgetHmlRenderer,
            @Qualifier("gaugeChartWidgetFactory") InternalWidgetFactory<GaugeChartWidget> gaugeChartWidgetFactory,
            @Qualifier("gaugeChartWidgetHtmlRenderer") Renderer<GaugeChartWidget> gaugeChartWidgetHtmlRenderer,
            @Qualifier("speedometerChartWidgetFactory") InternalWidgetFactory<SpeedometerChartWidget> speedometerChartWidgetFactory,
            @Qualifier("speedometerChartWidgetHtmlRenderer") Renderer<SpeedometerChartWidget> speedometerChartWidgetHtmlRenderer
    ) {
        // Every dependency is checked before any field is set, so a missing bean fails
        // construction with a NullPointerException naming that parameter.
        Validate.notNull(pieChartWidgetHtmlRenderer, NULL_MESSAGE_FORMAT, "pieChartWidgetHtmlRenderer");
        Validate.notNull(pieChartWidgetFactory, NULL_MESSAGE_FORMAT, "pieChartWidgetFactory");
        Validate.notNull(areaChartWidgetHtmlRenderer, NULL_MESSAGE_FORMAT, "areaChartWidgetHtmlRenderer");
        Validate.notNull(areaChartWidgetFactory, NULL_MESSAGE_FORMAT, "areaChartWidgetFactory");
        Validate.notNull(simpleBarChartWidgetFactory, NULL_MESSAGE_FORMAT, "simpleBarChartWidgetFactory");
        Validate.notNull(simpleBarChartWidgetHmlRenderer, NULL_MESSAGE_FORMAT, "simpleBarChartWidgetHmlRenderer");
        Validate.notNull(stackedBarChartWidgetFactory, NULL_MESSAGE_FORMAT, "stackedBarChartWidgetFactory");
        Validate.notNull(stackedBarChartWidgetHmlRenderer, NULL_MESSAGE_FORMAT, "stackedBarChartWidgetHmlRenderer");
        Validate.notNull(multiBarChartWidgetFactory, NULL_MESSAGE_FORMAT, "multiBarChartWidgetFactory");
        Validate.notNull(multiBarChartWidgetHmlRenderer, NULL_MESSAGE_FORMAT, "multiBarChartWidgetHmlRenderer");
        Validate.notNull(gaugeChartWidgetHtmlRenderer, NULL_MESSAGE_FORMAT, "gaugeChartWidgetHtmlRenderer");
        Validate.notNull(gaugeChartWidgetFactory, NULL_MESSAGE_FORMAT, "gaugeChartWidgetFactory");
        Validate.notNull(speedometerChartWidgetHtmlRenderer, NULL_MESSAGE_FORMAT, "speedometerChartWidgetHtmlRenderer");
        Validate.notNull(speedometerChartWidgetFactory, NULL_MESSAGE_FORMAT, "speedometerChartWidgetFactory");

        this.pieChartWidgetHtmlRenderer = pieChartWidgetHtmlRenderer;
        this.pieChartWidgetFactory = pieChartWidgetFactory;
        this.areaChartWidgetHtmlRenderer = areaChartWidgetHtmlRenderer;
        this.areaChartWidgetFactory = areaChartWidgetFactory;
        this.simpleBarChartWidgetFactory = simpleBarChartWidgetFactory;
        this.simpleBarChartWidgetHmlRenderer = simpleBarChartWidgetHmlRenderer;
        this.stackedBarChartWidgetFactory = stackedBarChartWidgetFactory;
        this.stackedBarChartWidgetHmlRenderer = stackedBarChartWidgetHmlRenderer;
        this.multiBarChartWidgetFactory = multiBarChartWidgetFactory;
        this.multiBarChartWidgetHmlRenderer = multiBarChartWidgetHmlRenderer;
        this.gaugeChartWidgetHtmlRenderer = gaugeChartWidgetHtmlRenderer;
        this.gaugeChartWidgetFactory = gaugeChartWidgetFactory;
        this.speedometerChartWidgetHtmlRenderer = speedometerChartWidgetHtmlRenderer;
        this.speedometerChartWidgetFactory = speedometerChartWidgetFactory;
    }

    @Override
    public String render(RenderingContext renderingContext, UniversalChartWidget widget) {
        // Both arguments are checked up front because the switch and the delegates use them
        // without further checks.
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        // Stays empty for a mode with no case below, since the default branch renders nothing and
        // does not throw.
        String result = "";
        // The attribute value is cast to ChartEditorRenderingMode, so this attribute must hold
        // that enum type.
        final ChartEditorRenderingMode renderingMode = (ChartEditorRenderingMode) widget.getAttributes()
                .get(UniversalChartWidgetAttributes.CHART_EDITOR_RENDERING_MODE.getKey())
                .getValue();
        if (renderingMode != null) {
            switch (renderingMode) {
                case PIE_CHART:
                    // Each case passes the target widget's descriptor, its renderer, its factory
                    // and a display name that only appears in the error message.
                    result = renderChart(widget, renderingContext, PieChartWidget.getDescriptor(), pieChartWidgetHtmlRenderer, pieChartWidgetFactory, "PieChartWidget");
                    break;
                case SIMPLE_BAR_CHART:
                    result = renderChart(widget, renderingContext, SimpleBarChartWidget.getDescriptor(), simpleBarChartWidgetHmlRenderer, simpleBarChartWidgetFactory, "SimpleBarChartWidget");
                    break;
                case STACKED_BAR_CHART:
                    result = renderChart(widget, renderingContext, StackedBarChartWidget.getDescriptor(), stackedBarChartWidgetHmlRenderer, stackedBarChartWidgetFactory, "StackedBarChartWidget");
                    break;
                case MULTI_BAR_CHART:
                    result = renderChart(widget, renderingContext, MultiBarChartWidget.getDescriptor(), multiBarChartWidgetHmlRenderer, multiBarChartWidgetFactory, "MultiBarChartWidget");
                    break;
                case AREA_CHART:
                    result = renderChart(widget, renderingContext, AreaChartWidget.getDescriptor(), areaChartWidgetHtmlRenderer, areaChartWidgetFactory, "AreaChartWidget");
                    break;
                case GAUGE_CHART:
                    result = renderChart(widget, renderingContext, GaugeChartWidget.getDescriptor(), gaugeChartWidgetHtmlRenderer, gaugeChartWidgetFactory, "GaugeChartWidget");
                    break;
                case SPEEDOMETER_CHART:
                    result = renderChart(widget, renderingContext, SpeedometerChartWidget.getDescriptor(), speedometerChartWidgetHtmlRenderer, speedometerChartWidgetFactory, "SpeedometerChartWidget");
                    break;
                default:
                    break;
            }
        } else {
            // A null mode is an error rather than an empty result, unlike a mode that has no case.
            throw new WidgetRenderingException("chartEditorRenderingMode attribute is missing from widget.");
        }
        return result;
    }

    /**
     * The renderer and factory are raw types so that one method can serve all seven chart kinds;
     * the created widget is passed to the renderer without a generic type check.
     */
    private String renderChart(UniversalChartWidget widget, RenderingContext renderingContext, Map<String, WidgetAttribute> descriptor, Renderer renderer, InternalWidgetFactory widgetFactory, String widgetName) {
        String result = "";
        // Compatibility is judged against the target chart's descriptor. An incompatible widget
        // throws and is never cloned or rendered.
        if (widget.isCompatibleWith(renderingContext, descriptor)) {
            // The clone keeps the original id, title, pinned flag and pinned layout, so the
            // delegate sees the same identity with a rebuilt attribute map.
            Widget tempWidget = widgetFactory.createClone(widget.getId(), widget.getTitle(), widget.isPinned(), widget.getPinnedLayout(), createAttributes(widget.getAttributes()));
            result = renderer.render(renderingContext, tempWidget);
        } else {
            // The message includes the full attribute map's toString so the rejected attributes
            // show up in the exception.
            throw new WidgetRenderingException(MessageFormat.format("Rendering {0} editor for this widget is not possible, attributes are: {1}", widgetName, widget.getAttributes().toString()));
        }
        return result;
    }

    /**
     * Builds a fresh map so the universal widget's own attributes are not changed.
     */
    private Map<String, WidgetAttribute> createAttributes(Map<String, WidgetAttribute> attributes) {
        // Sized for every original entry plus the one extra query id key.
        Map<String, WidgetAttribute> result = new HashMap<>(attributes.size() + 1);
        // Stores the universal query id attribute under the common chart query id key. If the
        // universal key is absent, get returns null and HashMap keeps a null entry.
        result.put(CommonChartWidgetAttributes.QUERY_ID.getKey(), attributes.get(UniversalChartWidgetAttributes.QUERY_ID.getKey()));
        // Runs after the copy, so an existing entry under the common key overrides the copied
        // value. If both keys are the same string, putAll simply rewrites that entry.
        result.putAll(attributes);
        return result;
    }
}
