/*
 * Renders a project picker for project-list attributes through the project-editor template. render
 * fetches the user's "all" and "recent" project lists as maps and puts a localized "Current
 * Project" placeholder at the front of the all list. It then flags entries whose id appears in the
 * attribute's value as selected and passes both lists, their headings and the dashboard's project
 * id to the template. The same copied id list is used for both marking passes. Because ids matched
 * in the all list are removed, the recent list is flagged only for ids that the all list did not
 * match.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("projectEditorRenderer")
public class ProjectEditorRenderer implements WidgetEditorFieldRenderer<ProjectListAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "project-editor.vm";

	private final TemplateRenderer templateRenderer;

	private final QueryConditionWidgetSupport queryConditionWidgetSupport;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public ProjectEditorRenderer(final TemplateRenderer templateRenderer,
			QueryConditionWidgetSupport queryConditionWidgetSupport,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(queryConditionWidgetSupport, NULL_MESSAGE_FORMAT, "queryConditionWidgetSupport");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.queryConditionWidgetSupport = queryConditionWidgetSupport;
		this.modelPopulator = modelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final ProjectListAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		// The returned map must hold lists under "all" and "recent". Both are cast unchecked.
		Map<String, Object> projects = queryConditionWidgetSupport.getProjectsModel(renderingContext.getUser(), null);

		List<Map<String, Object>> allProjects = (List<Map<String, Object>>) projects.get("all");
		List<Map<String, Object>> recentProjects = (List<Map<String, Object>>) projects.get("recent");

		Map<String, Object> currentProjectPlaceholder = getCurrentProjectPlaceholder(renderingContext.getLocalizedTextRetriever().getText(
				renderingContext.getRequest().getLocale(), "widget.editor.project.current", "Current Project"));

		// Inserting at index 0 shows the placeholder first. This changes the list returned by the
		// support object, so that list must be modifiable.
		allProjects.add(0, currentProjectPlaceholder);

		// The value is copied because addSelectedFlags adds to and removes from the list, and the
		// attribute's own value must stay unchanged.
		List<Integer> ids = new ArrayList<>(widgetAttribute.getValue());

		// This order is required: the project-context defaults are applied only in this first
		// pass, and only when no ids were stored. The recent pass then sees only the ids left
		// unmatched.
		addSelectedFlags(allProjects, ids, renderingContext.getProjectContext());
		addSelectedFlags(recentProjects, ids, null);

		VelocityContext velocityContext = new VelocityContext();

		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		velocityContext.put("recentProjectsLabel", renderingContext.getLocalizedTextRetriever().getText(
				renderingContext.getRequest().getLocale(), "widget.editor.project.recent", "Recent Projects"));

		velocityContext.put("allProjectsLabel", renderingContext.getLocalizedTextRetriever().getText(
				renderingContext.getRequest().getLocale(), "widget.editor.project.all", "All Projects"));

		velocityContext.put("recentProjects", recentProjects);
		velocityContext.put("allProjects", allProjects);
		// Multiple choice is switched off when the attribute is a ProjectAttribute.
		velocityContext.put("isMultipleChoiceAllowed", !(widgetAttribute instanceof ProjectAttribute));
		// When the dashboard has no project, the template receives the text "null" instead of an
		// id.
		velocityContext.put("currentProjectId", renderingContext.getDashboard().getProject() != null
				? renderingContext.getDashboard().getProject().getId()
				: "null");

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof ProjectListAttribute;
	}

	/**
	 * Marks each project map whose "id" equals one of the ids with selected set to TRUE, then
	 * removes the matched ids from the list in place. If ids is empty and the defaults are not,
	 * the defaults are copied into ids first. Maps without an "id" key are skipped. Example: ids
	 * [5, 9] against projects with ids 5 and 7 flags project 5 and leaves ids as [9].
	 */
	private void addSelectedFlags(final List<Map<String, Object>> projects, final List<Integer> ids, final List<Integer> defaultSelectedProjects) {
		if (CollectionUtils.isEmpty(ids) && !CollectionUtils.isEmpty(defaultSelectedProjects)) {
			ids.addAll(defaultSelectedProjects);
		}

		// Matches are collected and removed after the loops, because removing from ids while
		// iterating over it would throw a ConcurrentModificationException.
		List<Integer> toRemove = new ArrayList<>(ids.size());

		for (Integer id : ids) {
			for (Map<String, Object> project : projects) {
				if (project.containsKey("id")) {
					// An id that matches several maps flags all of them. removeAll later drops
					// every occurrence of that id.
					if (project.get("id").equals(id)) {
						project.put("selected", Boolean.TRUE);
						toRemove.add(id);
					}
				}
			}
		}

		ids.removeAll(toRemove);
	}

	/**
	 * The placeholder has only "id" and "name" keys. Its id is Integer.MAX_VALUE, so it is flagged
	 * only when that number is among the selected ids.
	 */
	private Map<String, Object> getCurrentProjectPlaceholder(final String currentProjectName) {
		Map<String, Object> properties = new HashMap<>();

		properties.put("id", Integer.MAX_VALUE);
		properties.put("name", currentProjectName);

		return properties;
	}
}
