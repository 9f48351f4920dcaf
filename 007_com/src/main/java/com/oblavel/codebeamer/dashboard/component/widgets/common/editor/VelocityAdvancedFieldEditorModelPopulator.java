/*
 * Adds a rendered project selector to a Velocity model when a widget editor is shown outside any
 * project. addProjectEditor first checks all four arguments for null. Only if the rendering
 * context carries no project context does it build a child context named "project". It then wraps
 * the chosen project ids, with the widget attribute's required and validation flags, in a
 * ProjectListAttribute. Both are passed to ProjectEditorRenderer, and the HTML is stored under
 * "projectSelector". Inside a project the model is left untouched, so templates must cope with
 * that key being absent.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Velocity model handler for the project selector.
 */
@Component
public class VelocityAdvancedFieldEditorModelPopulator implements AdvancedFieldEditorModelPopulator<VelocityContext> {
	/**
	 * Format for the Validate messages; the %s receives the argument name, giving for example "The
	 * value model must not be null."
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final ProjectEditorRenderer projectEditorRenderer;

	/**
	 * Primary constructor.
	 *
	 * @param projectEditorRenderer
	 * 		shows the project selector
	 */
	@Autowired
	public VelocityAdvancedFieldEditorModelPopulator(final ProjectEditorRenderer projectEditorRenderer) {
		Validate.notNull(projectEditorRenderer, NULL_MESSAGE_FORMAT, "projectEditorRenderer");

		this.projectEditorRenderer = projectEditorRenderer;
	}

	@Override
	public void addProjectEditor(
			WidgetEditorFieldRenderingContext renderingContext, WidgetAttribute widgetAttribute,
			List<Integer> selectedProjects, VelocityContext model
	) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");
		Validate.notNull(selectedProjects, NULL_MESSAGE_FORMAT, "selectedProjects");
		Validate.notNull(model, NULL_MESSAGE_FORMAT, "model");

		String result = null;

		boolean isProjectSelectorRequired = renderingContext.getProjectContext() == null;
		boolean isProjectListEmpty = selectedProjects.isEmpty();

		if (isProjectSelectorRequired) {
			WidgetEditorFieldRenderingContext projectEditorRenderingContext =
					new WidgetEditorFieldRenderingContext(renderingContext, "project", true, new ArrayList<>(0));

			// An empty selection gets a fresh empty list, while a non-empty one is passed through
			// as given; for example, ids [3, 7] reach the renderer as the preselected projects.
			if (isProjectListEmpty) {
				result =
						projectEditorRenderer.render(
								projectEditorRenderingContext,
								new ProjectListAttribute(
										new ArrayList<>(0),
										widgetAttribute.isRequired(),
										widgetAttribute.isValidationRequired()
								)
						);
			}
			else {
				result =
						projectEditorRenderer.render(
								projectEditorRenderingContext,
								new ProjectListAttribute(
										selectedProjects,
										widgetAttribute.isRequired(),
										widgetAttribute.isValidationRequired()
								)
						);
			}

			model.put("projectSelector", result);
		}
	}
}
