/*
 * Renders the editor form for the issue-count-trends widget through the default editor renderer
 * and changes one thing: the project field is marked so it shows no mandatory indicator. The
 * form's fields come from the widget's static descriptor.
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

@Component
@Qualifier("issueCountTrendsWidgetEditorRenderer")
public class IssueCountTrendsWidgetEditorRenderer extends DefaultWidgetEditorRenderer<IssueCountTrendsWidget> {

    @Autowired
    public IssueCountTrendsWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
            TemplateRenderer templateRenderer, FormLayoutEditorFooter formLayoutEditorFooter,
            RenderingContextFactory renderingContextFactory) {
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    @Override
    public String render(RenderingContext renderingContext, IssueCountTrendsWidget widget) {
        // Only the project key is added; the set has room for two. The entries must be descriptor
        // JSON keys, here projectId, not enum constant names.
        Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
        noMandatoryIndicatorFields.add(IssueCountTrendsWidget.Attribute.PROJECT_ID.getKey());
        // The context factory returns a context made from the caller's context plus
        // NO_MANDATORY_INDICATOR. Only this expanded context reaches super.render; the original
        // renderingContext is not passed on.
        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
                RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
        return super.render(expandedRenderingContext, widget);
    }

    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        // This delegates to the widget, which returns a new map on each call in enum declaration
        // order.
        return IssueCountTrendsWidget.getDescriptor();
    }
}
