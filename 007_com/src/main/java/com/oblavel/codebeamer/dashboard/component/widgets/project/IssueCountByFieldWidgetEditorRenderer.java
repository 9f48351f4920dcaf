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
 * Renders the HTML code for {@link IssueCountByFieldWidget} in editing mode.
 */
@Component
@Qualifier("issueCountByFieldWidgetEditorRenderer")
public class IssueCountByFieldWidgetEditorRenderer extends DefaultWidgetEditorRenderer<IssueCountByFieldWidget> {

    /**
     * Construct a new instance.
     *
     * @param modelPopulator sets the value of the widget properties so the widget can access them
     * @param templateRenderer renders the HTML code using a Velocity template
     * @param formLayoutEditorFooter renders the editor'd footer widget with <code>OK</code> and <code>Cancel</code> buttons.
     * @param renderingContextFactory constructs a <code>RenderingContext</code> instance
     */
    @Autowired
    public IssueCountByFieldWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
                                                 TemplateRenderer templateRenderer,
                                                 FormLayoutEditorFooter formLayoutEditorFooter,
                                                 RenderingContextFactory renderingContextFactory) {
        // The factory is kept by the base class and used in render to extend the rendering
        // context.
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    /**
     * Marks the project field as not showing a mandatory indicator before handing off to the
     * default editor rendering.
     */
    @Override
    public String render(RenderingContext renderingContext, IssueCountByFieldWidget  widget) {

        // Set the rendering context to disable mandatory indicators for some widgets field.
        Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
        // The project selector is the only field exempted; the set is sized for up to two entries.
        noMandatoryIndicatorFields.add(IssueCountByFieldWidget.Attribute.PROJECT_ID.getKey());
        // The original context is left untouched; the extended copy carries the exemption set
        // under NO_MANDATORY_INDICATOR.
        RenderingContext expandedRenderingContext = getRenderingContextFactory()
                .createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

        return super.render(expandedRenderingContext, widget);
    }

    /**
     * Supplies the widget's descriptor so the editor shows the same attributes, in the same order,
     * as the widget defines.
     */
    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return IssueCountByFieldWidget.getDescriptor();
    }
}
