package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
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

/**
 * Renders the HTML code for {@link BurnDownChartWidget} in editing mode.
 */
@Component
@Qualifier("burnDownChartWidgetEditorRenderer")
public class BurnDownChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<BurnDownChartWidget> {

    /**
     * Construct a new instance.
     *
     * @param modelPopulator sets the value of the widget properties so the widget can access them
     * @param templateRenderer renders the HTML code using a Velocity template
     * @param formLayoutEditorFooter renders the editor'd footer widget with <code>OK</code> and <code>Cancel</code> buttons.
     */
    @Autowired
    public BurnDownChartWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
                                             TemplateRenderer templateRenderer,
                                             FormLayoutEditorFooter formLayoutEditorFooter,
                                             RenderingContextFactory renderingContextFactory) {
        // The factory is passed through so render can build an extended rendering context from it.
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    /**
     * Wraps the incoming context with a set of fields that the editor renders without a mandatory
     * marker, then delegates to the default editor rendering.
     */
    @Override
    public String render(RenderingContext renderingContext, BurnDownChartWidget widget) {

        // Set the rendering context to disable mandatory indicators for some widgets field.
        Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
        // Only the project selector is exempt; every other attribute keeps its normal mandatory
        // indicator.
        noMandatoryIndicatorFields.add(BurnDownChartWidget.Attribute.PROJECT_ID.getKey());
        // A new context is created from the given one rather than changing it, so the caller's
        // context keeps no trace of this attribute.
        RenderingContext expandedRenderingContext = getRenderingContextFactory()
                .createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

        return super.render(expandedRenderingContext, widget);
    }

    /**
     * The editor builds its form from the same descriptor the widget and factory use, so all three
     * list the same attributes.
     */
    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return BurnDownChartWidget.getDescriptor();
    }
}
