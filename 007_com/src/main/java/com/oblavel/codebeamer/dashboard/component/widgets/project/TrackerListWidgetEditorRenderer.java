/*
 * Renders the editor form for the tracker list widget. render adds one attribute to the rendering
 * context and then delegates to the shared default editor renderer, which builds the form from
 * TrackerListWidget's descriptor. The constructor only forwards its four collaborators to the
 * superclass.
 */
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
 * This qualifier must equal both the editor renderer name in TrackerListWidgetFactory and the
 * JacksonInject name in the TrackerListWidget constructor.
 */
@Component
@Qualifier("trackerListWidgetEditorRenderer")
public class TrackerListWidgetEditorRenderer extends DefaultWidgetEditorRenderer<TrackerListWidget> {

    @Autowired
    public TrackerListWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
                                           final TemplateRenderer templateRenderer,
                                           final FormLayoutEditorFooter formLayoutEditorFooter,
                                           final RenderingContextFactory renderingContextFactory) {
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    /**
     * Builds a one-element set holding the "projectId" key and asks the rendering context factory
     * for a context that carries it under NO_MANDATORY_INDICATOR; the superclass then renders with
     * that expanded context, so the project field is drawn without the mandatory marker.
     */
    @Override
    public String render(final RenderingContext renderingContext, final TrackerListWidget widget) {
        final Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
        noMandatoryIndicatorFields.add(TrackerListWidget.Attribute.PROJECT_ID.getKey());

        final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
                RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

        return super.render(expandedRenderingContext, widget);
    }

    /**
     * Returns the fresh eight-entry default map from TrackerListWidget, so the form fields follow
     * the Attribute enum order.
     */
    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return TrackerListWidget.getDescriptor();
    }
}
