/*
 * Renders the tracker-type selection field of a widget editor from tracker-type-editor.vm. render
 * fills a new VelocityContext with the basic attributes and a list of SelectOptionDto, then passes
 * it to TemplateRenderer. The options cover every tracker type outside the obsolete set, each
 * labelled in the request locale and selected when its id is in the attribute value.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerTypeListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("trackerTypeEditorRenderer")
public class TrackerTypeEditorRenderer implements WidgetEditorFieldRenderer<TrackerTypeListAttribute> {

    /**
     * The %s receives the name of the parameter being checked.
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
    private static final String TEMPLATE = "tracker-type-editor.vm";

    private final TemplateRenderer templateRenderer;
    private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

    @Autowired
    public TrackerTypeEditorRenderer(final TemplateRenderer templateRenderer,
            @Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
        // Construction fails with the NullPointerException from Validate.notNull when either
        // dependency is missing.
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

        this.templateRenderer = templateRenderer;
        this.modelPopulator = modelPopulator;
    }

    @Override
    public String render(final WidgetEditorFieldRenderingContext renderingContext,
            final TrackerTypeListAttribute widgetAttribute) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

        final VelocityContext velocityContext = new VelocityContext();
        // Basic attributes go in first, so "trackerTypes" set below keeps this renderer's value
        // even if the populator used that key.
        modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
        velocityContext.put("trackerTypes", getTrackerTypes(renderingContext, widgetAttribute.getValue()));

        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext,
                new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    @Override
    public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
        return widgetAttribute instanceof TrackerTypeListAttribute;
    }

    /**
     * Copies TrackerTypeDto.TYPES into a new list before removing TrackerTypeDto.OBSOLETE, so the
     * static collections are never changed here; removal relies on TrackerTypeDto equality.
     * Options keep the order of TYPES. Each uses the type id as text for its value and, as its
     * label, the message key "tracker.type." plus the type name, with "Type" as fallback. An
     * option is selected when selectedIds contains the id.
     */
    private List<SelectOptionDto> getTrackerTypes(final WidgetEditorFieldRenderingContext renderingContext,
            final List<Integer> selectedIds) {
        final List<TrackerTypeDto> trackerTypes = new ArrayList<TrackerTypeDto>();

        trackerTypes.addAll(TrackerTypeDto.TYPES);
        trackerTypes.removeAll(TrackerTypeDto.OBSOLETE);

        final LocalizedTextRetriever localizedTextRetriever = renderingContext.getLocalizedTextRetriever();
        final List<SelectOptionDto> results = new ArrayList<SelectOptionDto>();

        for (final TrackerTypeDto trackerTypeDto : trackerTypes) {
            results.add(new SelectOptionDto(trackerTypeDto.getId().toString(),
                    localizedTextRetriever.getText(renderingContext.getRequest().getLocale(),
                            "tracker.type." + trackerTypeDto.getName(), "Type"),
                    selectedIds.contains(trackerTypeDto.getId())));
        }

        return results;
    }
}
