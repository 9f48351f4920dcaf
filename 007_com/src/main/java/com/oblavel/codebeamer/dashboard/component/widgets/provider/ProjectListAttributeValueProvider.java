/*
 * List provider for project ids stored under "projectId". It renders them as one comma-separated
 * string and is the base class for the widget-specific project providers, which override only the
 * key or the precondition.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("projectListAttributeValueProvider")
public class ProjectListAttributeValueProvider extends AbstractListWidgetAttributeValueProvider<ProjectListAttribute, Integer> {

	/**
	 * Subclasses return this inherited key. ProjectListProjectListAttributeValueProvider hides it
	 * with its own value.
	 */
	public static final String PROJECT_ID_KEY = "projectId";

	@Override
	public String getWidgetAttributeKey() {
		return PROJECT_ID_KEY;
	}

	@Override
	protected String convertWidgetAttributeToString(ProjectListAttribute widgetAttribute, RenderingContext renderingContext) {
		// The ids come from the attribute, resolved against the dashboard's project in the
		// rendering context, and are joined with ',' and no spaces; for example, [3, 7] becomes
		// "3,7".
		return StringUtils.join(widgetAttribute.getValue(renderingContext.getDashboard().getProject()), ',');
	}
}
