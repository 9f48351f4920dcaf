/*
 * Renders the editor field for choosing trackers grouped under projects, using one Velocity
 * template and a browser-side script. render derives the projects to show as selected: the
 * projects that own the already chosen trackers, looked up through TrackerManager for the current
 * user, plus any project ids from the rendering context. Those projects go to the advanced
 * populator's project editor. The tracker ids go to the template as one comma-separated string.
 * The template also gets URLs for its script and for the AJAX endpoint that serves the tracker
 * tree.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.TrackerHomePageSupport;
import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupedTrackerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a grouped tracker editor.
 */
@Component
@Qualifier("groupedTrackerEditorRenderer")
public class GroupedTrackerEditorRenderer implements WidgetEditorFieldRenderer<GroupedTrackerAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String TEMPLATE = "grouped-tracker-editor.vm";
	private static final String TRACKER_EDITOR_JS_URL = "/js/dashboard/groupedTrackerEditor.js";

	private final TemplateRenderer templateRenderer;
	private final TrackerManager trackerManager;
	private final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator;
	private final AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator;

	/**
	 * Constructor.
	 * 
	 * @param templateRenderer TemplateRenderer. Must not be null.
	 * @param dataProviderControllerSupport DataProviderControllerSupport. Not used.
	 * @param trackerManager TrackerManager. Must not be null.
	 * @param basicModelPopulator BasicModelPopulator. Must not be null.
	 * @param advancedModelPopulator AdvancedModelPopulator. Must not be null.
	 * @param trackerHomePageSupport TrackerHomePageSupport. Not used.
	 */
	@Autowired
	public GroupedTrackerEditorRenderer(final TemplateRenderer templateRenderer, final DataProviderControllerSupport dataProviderControllerSupport, final TrackerManager trackerManager,
			@Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator,
			AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator, TrackerHomePageSupport trackerHomePageSupport) {
		// Only the four collaborators the class keeps are checked; the other two constructor
		// arguments are not stored.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(trackerManager, NULL_MESSAGE_FORMAT, "trackerManager");
		Validate.notNull(basicModelPopulator, NULL_MESSAGE_FORMAT, "basicModelPopulator");
		Validate.notNull(advancedModelPopulator, NULL_MESSAGE_FORMAT, "advancedModelPopulator");

		this.templateRenderer = templateRenderer;
		this.trackerManager = trackerManager;
		this.basicModelPopulator = basicModelPopulator;
		this.advancedModelPopulator = advancedModelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final GroupedTrackerAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		// This copy is used only to test for emptiness; the tracker lookup and the
		// selectedTrackers string each read getValue() again.
		List<Integer> trackerIds = new ArrayList<Integer>(widgetAttribute.getValue());
		List<Integer> selectedProjects = new ArrayList<Integer>();
		// When trackers are chosen, the selected projects are the trackers' owning projects
		// followed by the context's projects; e.g. trackers in projects 3 and 7 with a context of
		// [7] give [3, 7, 7]. With no trackers, only the context's projects are used, and a null
		// context leaves the list empty.
		if (!trackerIds.isEmpty()) {
			selectedProjects = findProjectIdsForTrackers(renderingContext, widgetAttribute.getValue());
			if (renderingContext.getProjectContext() != null) {
				selectedProjects.addAll(renderingContext.getProjectContext());
			}
		} else {
			if (renderingContext.getProjectContext() != null) {
				selectedProjects.addAll(renderingContext.getProjectContext());
			}
		}

		List<Integer> ids = new ArrayList<Integer>(widgetAttribute.getValue());

		VelocityContext velocityContext = new VelocityContext();
		// Basic field values go in before the project editor values, and keys set later, including
		// the puts below, replace earlier ones of the same name.
		basicModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
		advancedModelPopulator.addProjectEditor(renderingContext, widgetAttribute, selectedProjects, velocityContext);

		// StringUtils.join turns the ids into one comma-separated string, e.g. [12, 45] becomes
		// "12,45", and an empty list gives an empty string.
		velocityContext.put("selectedTrackers", StringUtils.join(ids, ","));
		velocityContext.put("trackerEditorJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(TRACKER_EDITOR_JS_URL));
		// The tracker tree endpoint gets only the context path, without the versioning applied to
		// the script URL.
		velocityContext.put("groupedTrackerUrl", renderingContext.getRequest().getContextPath() + "/ajax/getTrackerHomePageTreeWithoutFolders.spr");
		// Always true here, so the template is told that several trackers may be chosen.
		velocityContext.put("isMultipleChoiceAllowed", Boolean.TRUE);

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return (widgetAttribute instanceof GroupedTrackerAttribute);
	}

	/**
	 * Maps each tracker that trackerManager.findById returns for the current user to its project's
	 * id, giving one entry per returned tracker in the order returned. Ids the manager returns no
	 * tracker for add nothing.
	 */
	private List<Integer> findProjectIdsForTrackers(final WidgetEditorFieldRenderingContext renderingContext, final List<Integer> trackerIds) {
		final List<TrackerDto> trackers = this.trackerManager.findById(renderingContext.getUser(), trackerIds);
		final List<Integer> results = new ArrayList<Integer>();

		for (final TrackerDto tracker : trackers) {
			results.add(tracker.getProject().getId());
		}

		return results;
	}

}
