/*
 * Renders the pie chart widget's settings editor by reusing the default editor renderer with this
 * widget's descriptor. Before delegating, it builds a derived rendering context that lists the
 * query and grouping field attributes under NO_MANDATORY_INDICATOR. The base renderer therefore
 * receives that set together with everything in the caller's context.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.piechart;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.DefaultWidgetEditorRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.ModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.FormLayoutEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("pieChartWidgetEditorRenderer")
public class PieChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<PieChartWidget> {

	public static final String SLICE_LABEL_ATTRIBUTE_NAME = "slice";

    @Autowired
    public PieChartWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator, TemplateRenderer templateRenderer,
                                        FormLayoutEditorFooter formLayoutEditorFooter, RenderingContextFactory renderingContextFactory) {
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    /**
     * The set is built anew on each call, sized for its two entries. The extra attribute lives in
     * the context returned by createInstance, and only that context is passed on to the base
     * renderer.
     */
    @Override
    public String render(RenderingContext renderingContext, PieChartWidget widget) {
        Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
        noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
        noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME);
        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
                RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

        return super.render(expandedRenderingContext, widget);
    }

    /**
     * Supplies the same map that the factory uses to seed new widgets, so the editor works from
     * the same attributes in the same order.
     */
    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return PieChartWidget.getDescriptor();
    }
}
