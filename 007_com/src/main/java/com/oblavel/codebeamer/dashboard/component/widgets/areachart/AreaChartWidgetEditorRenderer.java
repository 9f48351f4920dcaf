/*
 * Renders the editor form for an area chart widget by delegating to the default editor renderer.
 * Before delegating, it builds a rendering context that also holds NO_MANDATORY_INDICATOR, set to
 * the query id and grouping-field attribute names, so those two inputs appear without a mandatory
 * marker. Spring registers it under the qualifier that AreaChartWidget injects as its editor
 * renderer. The form fields come from AreaChartWidget.getDescriptor, the same descriptor the
 * widget and factory use.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.areachart;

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
@Qualifier("areaChartWidgetEditorRenderer")
public class AreaChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<AreaChartWidget> {

    /**
     * Every dependency goes unchanged to the default editor renderer.
     */
    @Autowired
    public AreaChartWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
                                            TemplateRenderer templateRenderer, FormLayoutEditorFooter formLayoutEditorFooter,
                                            RenderingContextFactory renderingContextFactory) {
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    @Override
    public String render(RenderingContext renderingContext, AreaChartWidget widget) {

        // The capacity is 2 because exactly two attribute names are added.
        Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
        noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
        noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME);

        // The factory creates a context from the incoming one plus the NO_MANDATORY_INDICATOR
        // attribute, and the incoming context is left as it is.
        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
                                                                                                RenderingContextAttribute.NO_MANDATORY_INDICATOR,
                                                                                                noMandatoryIndicatorFields);

        // Passing the expanded context is what suppresses the markers; the original context would
        // show them on both fields.
        return super.render(expandedRenderingContext, widget);
    }

    @Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		// Returns the widget's own descriptor, so the editor fields always match the attributes
		// AreaChartWidget defines.
		return AreaChartWidget.getDescriptor();
    }
}
