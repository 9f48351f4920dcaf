/*
 * Fills a Velocity context with rendered editor-field HTML for a widget. populateAttributes first
 * derives one project context from the descriptor's project-list attribute and reads the forbidden
 * field names from the rendering context. Then, for each descriptor key not forbidden, every
 * capable WidgetEditorFieldRenderer renders the widget's own value, or the descriptor default when
 * that value is absent. The resulting HTML is stored under that key. The renderer list and the
 * field-context factory are injected by Spring and checked for null at construction.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the Velocity model populator.
 */
@Component
public class VelocityModelPopulator implements ModelPopulator<VelocityContext> {

	/**
	 * Message template for Validate; %s receives the name of the checked parameter.
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private final WidgetEditorFieldRenderingContextFactory widgetEditorFieldRenderingContextFactory;
	private final List<WidgetEditorFieldRenderer> widgetEditorFieldRenderers;

	@Autowired
	public VelocityModelPopulator(final WidgetEditorFieldRenderingContextFactory widgetEditorFieldRenderingContextFactory, final List<WidgetEditorFieldRenderer> widgetEditorFieldRenderers) {
		Validate.notNull(widgetEditorFieldRenderingContextFactory, NULL_MESSAGE_FORMAT, "widgetEditorFieldRenderingContextFactory");
		Validate.notNull(widgetEditorFieldRenderers, NULL_MESSAGE_FORMAT, "widgetEditorFieldRenderers");

		this.widgetEditorFieldRenderingContextFactory = widgetEditorFieldRenderingContextFactory;
		this.widgetEditorFieldRenderers = widgetEditorFieldRenderers;
	}

	@Override
	public void populateAttributes(final RenderingContext renderingContext, final Widget widget, final Map<String, WidgetAttribute> descriptor, final VelocityContext model) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");
		Validate.notNull(descriptor, NULL_MESSAGE_FORMAT, "descriptor");
		Validate.notNull(model, NULL_MESSAGE_FORMAT, "model");

		final Map<String, WidgetAttribute> actualValues = widget.getAttributes();
		final List<Integer> projectContext = findProjectContext(descriptor, actualValues, renderingContext);
		final List<String> forbiddenFields = getForbiddenFields(renderingContext);
		for (Map.Entry<String, WidgetAttribute> entry : descriptor.entrySet()) {
			// Skip this attribute if the fields are disabled (hidden) at this rendering context
			if (forbiddenFields.contains(entry.getKey())) {
				continue;
			}

			// Every capable renderer renders; when several match, the later one's HTML overwrites
			// the earlier one under the same key.
			for (WidgetEditorFieldRenderer renderer : widgetEditorFieldRenderers) {
				if (!renderer.isCapableOfRenderingAttribute(entry.getValue())) {
					continue;
				}

				// A fresh field context for each rendering, with posting not prevented and the
				// shared project context, which is null when the descriptor has no project-list
				// attribute.
				final WidgetEditorFieldRenderingContext widgetEditorFieldRenderingContext = widgetEditorFieldRenderingContextFactory.createInstance(renderingContext, entry.getKey(), false, projectContext);
				// The widget's stored value wins; the descriptor entry only serves as the default.
				final WidgetAttribute widgetAttribute = (actualValues.get(entry.getKey()) == null) ? entry.getValue() : actualValues.get(entry.getKey());
				final String html = renderer.render(widgetEditorFieldRenderingContext, widgetAttribute);
				model.put(entry.getKey(), html);
			}
		}
	}

	/**
	 * Returns null when no descriptor entry is a ProjectListAttribute; otherwise only the first
	 * such entry in the map's iteration order is used.
	 */
	private List<Integer> findProjectContext(final Map<String, WidgetAttribute> descriptor, final Map<String, WidgetAttribute> actualValues, final RenderingContext renderingContext) {
		List<Integer> projectContext = null;

		for (Map.Entry<String, WidgetAttribute> entry : descriptor.entrySet()) {
			if (!(entry.getValue() instanceof ProjectListAttribute)) {
				continue;
			}

			// The widget's value under the same key must also be a ProjectListAttribute, or this
			// cast throws.
			ProjectListAttribute projectListAttribute = (ProjectListAttribute) actualValues.get(entry.getKey());
			if (projectListAttribute == null) {
				projectListAttribute = (ProjectListAttribute) entry.getValue();
			}

			projectContext = new ArrayList<>();
			projectContext.addAll(projectListAttribute.getValue(renderingContext.getDashboard().getProject()));

			// With no resolved projects, falls back to the current request's project unless the
			// SKIP_DEFAULT_PROJECT_ID attribute is present with any value.
			if (CollectionUtils.isEmpty(projectContext)) {
				final String skipdefaultProject = (String) renderingContext.getAttribute(RenderingContextAttribute.SKIP_DEFAULT_PROJECT_ID);
				final ProjectDto project = ControllerUtils.getCurrentProject(renderingContext.getRequest());
				if ((project != null) && (skipdefaultProject == null)) {
					projectContext.add(project.getId());
				}
			}

			break;
		}

		return projectContext;
	}

	/**
	 * Copies the FORBIDDEN_FIELDS attribute into a new list when it is a List, and otherwise
	 * returns an empty list, so the caller gets a non-null list to query.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getForbiddenFields(final RenderingContext renderingContext) {
		List<String> result = new ArrayList<>(0);

		final Object obj = renderingContext.getAttribute(RenderingContextAttribute.FORBIDDEN_FIELDS);
		if ((obj != null) && (obj instanceof List<?>)) {
			result.addAll((List<String>) obj);
		}

		return result;
	}
}
