/*
 * Renders the burn-up chart widget's settings form by delegating to the default editor renderer,
 * with two adjustments. The project field is passed in as one that shows no mandatory indicator.
 * The field set and its defaults come from BurnUpChartWidget's descriptor. Spring registers the
 * class under the qualifier name that the widget and its factory use to look up the editor
 * renderer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.DefaultWidgetEditorRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.ModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.FormLayoutEditorFooter;
import com.oblavel.codebeamer.dashboard.component.widgets.project.BurnDownChartWidget;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for the rendering of a widget in edit mode.
 *
 * Note: This class can be a singleton since its members are immutable.
 */
@Component
@Qualifier("burnUpChartWidgetEditorRenderer")
public class BurnUpChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<BurnUpChartWidget> {

	/**
	 * {@inheritDoc}
	 */
	@Autowired
	public BurnUpChartWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
										   TemplateRenderer templateRenderer,
										   FormLayoutEditorFooter formLayoutEditorFooter,
                                           RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

    /**
     * Renders the editor without the mandatory indicator on the project selection.
     * {@inheritDoc}
     */
    @Override
    public String render(RenderingContext renderingContext, BurnUpChartWidget widget) {
        // Holds the keys of fields whose mandatory marker is suppressed; here the only entry is
        // the project selector.
        Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
        noMandatoryIndicatorFields.add(BurnDownChartWidget.Attribute.PROJECT_ID.getKey());
        // A context extended with NO_MANDATORY_INDICATOR is built from the incoming one, and only
        // that extended context is passed to the base renderer.
        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

        return super.render(expandedRenderingContext, widget);
    }

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		// Supplies a newly built descriptor map on each call, holding the widget's attribute keys
		// in declaration order with their default values.
		return BurnUpChartWidget.getDescriptor();
	}

}
