/*
 * Renders the dashboard widget editor field for tracker-list attributes as HTML, using the
 * tracker-editor.vm Velocity template. render first works out which projects to offer: the
 * projects owning the trackers already chosen, plus the request's project context. It then asks
 * DataProviderControllerSupport for those projects' trackers, grouped per project and optionally
 * narrowed to tracker types, and flags the chosen ones as selected. A fresh VelocityContext is
 * filled by the basic and advanced model populators and by this class's own keys before
 * TemplateRenderer turns it into markup. The class holds only its injected collaborators, and
 * every per-request value lives in locals.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TypedTrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("trackerEditorRenderer")
public class TrackerEditorRenderer implements WidgetEditorFieldRenderer<TrackerListAttribute> {

    /**
     * Message pattern for Validate.notNull, whose %s receives the parameter name, giving for
     * example "The value renderingContext must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private static final String TEMPLATE = "tracker-editor.vm";
    /**
     * Path relative to the web application; render prefixes the request context path and passes it
     * through UrlVersioned.buildUrl.
     */
    private static final String TRACKER_EDITOR_JS_URL = "/js/dashboard/trackerEditor.js";

    private final TemplateRenderer templateRenderer;
    private final DataProviderControllerSupport dataProviderControllerSupport;
    private final TrackerManager trackerManager;
    private final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator;
    private final AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator;

    @Autowired
    public TrackerEditorRenderer(final TemplateRenderer templateRenderer,
            final DataProviderControllerSupport dataProviderControllerSupport, final TrackerManager trackerManager,
            @Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator,
            final AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator) {
        // A missing dependency makes construction fail at once with the NullPointerException that
        // Validate.notNull throws, naming the parameter.
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        Validate.notNull(dataProviderControllerSupport, NULL_MESSAGE_FORMAT, "dataProviderControllerSupport");
        Validate.notNull(trackerManager, NULL_MESSAGE_FORMAT, "trackerManager");
        Validate.notNull(basicModelPopulator, NULL_MESSAGE_FORMAT, "basicModelPopulator");
        Validate.notNull(advancedModelPopulator, NULL_MESSAGE_FORMAT, "advancedModelPopulator");

        this.templateRenderer = templateRenderer;
        this.dataProviderControllerSupport = dataProviderControllerSupport;
        this.trackerManager = trackerManager;
        this.basicModelPopulator = basicModelPopulator;
        this.advancedModelPopulator = advancedModelPopulator;
    }

    @Override
    public String render(final WidgetEditorFieldRenderingContext renderingContext,
            final TrackerListAttribute widgetAttribute) {
        Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
        Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

        // Copy of the attribute value, used here only to decide whether any trackers are already
        // chosen.
        final List<Integer> trackerIds = new ArrayList<Integer>(widgetAttribute.getValue());
        List<Map<String, Object>> trackersByProject = new ArrayList<Map<String, Object>>();
        List<Integer> selectedProjects = new ArrayList<Integer>();

        if (!trackerIds.isEmpty()) {
            // The project list starts from the chosen trackers' own projects, so those trackers
            // can be listed even outside the current context. The context projects are appended
            // afterwards, so a project can appear twice: a tracker in project 4 with context [4]
            // gives [4, 4].
            selectedProjects = findProjectIdsForTrackers(renderingContext, widgetAttribute.getValue());

            if (renderingContext.getProjectContext() != null) {
                selectedProjects.addAll(renderingContext.getProjectContext());
            }
        } else if (renderingContext.getProjectContext() != null) {
            selectedProjects.addAll(renderingContext.getProjectContext());
        }


        // null means no type filter; it is passed to getTrackers unchanged and written to the
        // template as the literal text "null".
        List<Integer> trackerTypeIds = null;
        if (widgetAttribute instanceof TypedTrackerListAttribute) {
            TypedTrackerListAttribute typedTrackerAttribute = (TypedTrackerListAttribute)widgetAttribute;
            trackerTypeIds = typedTrackerAttribute.getTrackerTypeId();
        }

        // Yields one map per project; addSelectedFlags expects each map to carry a "trackers" list
        // of maps keyed by "id".
        trackersByProject = dataProviderControllerSupport.getTrackers(renderingContext.getUser(),
                renderingContext.getRequest().getLocale(), selectedProjects, trackerTypeIds);

        // Separate copy, because addSelectedFlags removes matched ids from the list it is given.
        final List<Integer> ids = new ArrayList<Integer>(widgetAttribute.getValue());
        addSelectedFlags(trackersByProject, ids);

        final VelocityContext velocityContext = new VelocityContext();
        // The populators write before the puts below, so any key they share with those puts ends
        // up with this method's value.
        basicModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
        // Receives the same project list the trackers were loaded for, so the project picker and
        // the tracker list stay consistent.
        advancedModelPopulator.addProjectEditor(renderingContext, widgetAttribute, selectedProjects, velocityContext);
        velocityContext.put("trackersByProject", trackersByProject);
        velocityContext.put("trackerEditorJsUrl",
                renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(TRACKER_EDITOR_JS_URL));
        velocityContext.put("getTrackersUrl",
                renderingContext.getRequest().getContextPath() + "/ajax/select/getTrackers.spr");
        // Type ids [3, 7] become the script text "[3,7]".
        velocityContext.put("trackerTypeIds", trackerTypeIds != null ? convertToJavascriptArray(trackerTypeIds) : "null");

        // TrackerAttribute is tested first and forces a single choice; typed lists supply their
        // own flag through isMultipeChoiceAllowed; every other tracker list allows several.
        if (widgetAttribute instanceof TrackerAttribute) {
            velocityContext.put("isMultipleChoiceAllowed", Boolean.FALSE);
        } else if (widgetAttribute instanceof TypedTrackerListAttribute) {
            TypedTrackerListAttribute typedTrackerAttribute = (TypedTrackerListAttribute) widgetAttribute;
            velocityContext.put("isMultipleChoiceAllowed", typedTrackerAttribute.isMultipeChoiceAllowed());
        }else {
            velocityContext.put("isMultipleChoiceAllowed", Boolean.TRUE);
        }

        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext,
                new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    @Override
    public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
        // True for TrackerListAttribute and any subtype, which is why render branches on the
        // subtypes.
        return widgetAttribute instanceof TrackerListAttribute;
    }

    /**
     * Loads the trackers for the current user and collects each one's project id in the order
     * returned. Two trackers in one project give that id twice, and an id with no returned tracker
     * adds nothing.
     */
    private List<Integer> findProjectIdsForTrackers(final WidgetEditorFieldRenderingContext renderingContext,
            final List<Integer> trackerIds) {
        final List<TrackerDto> trackers = trackerManager.findById(renderingContext.getUser(), trackerIds);
        final List<Integer> results = new ArrayList<Integer>();

        for (final TrackerDto tracker : trackers) {
            results.add(tracker.getProject().getId());
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    private void addSelectedFlags(final List<Map<String, Object>> trackersByProject, final List<Integer> ids) {
        final List<Integer> toRemove = new ArrayList<Integer>(ids.size());

        for (final Integer id : ids) {
            for (final Map<String, Object> project : trackersByProject) {
                final List<Map<String, Object>> trackers = (List<Map<String, Object>>) project.get("trackers");

                for (final Map<String, Object> tracker : trackers) {
                    if (tracker.containsKey("id") && tracker.get("id").equals(id)) {
                        tracker.put("selected", Boolean.TRUE);
                        toRemove.add(id);
                    }
                }
            }
        }

        // removeAll drops every occurrence, so a duplicated chosen id disappears entirely once it
        // matches.
        ids.removeAll(toRemove);
    }

    /**
     * Builds a JavaScript array literal: [3, 7] gives "[3,7]", and an empty list gives "[]".
     */
    private String convertToJavascriptArray(List<Integer> list) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');

        for (Iterator<Integer> iterator = list.iterator(); iterator.hasNext();) {
            Integer integer = iterator.next();
            builder.append(integer);
            // A comma goes only between elements, never after the last one.
            if (iterator.hasNext()) {
                builder.append(',');
            }
        }

        builder.append(']');
        return builder.toString();
    }
}
