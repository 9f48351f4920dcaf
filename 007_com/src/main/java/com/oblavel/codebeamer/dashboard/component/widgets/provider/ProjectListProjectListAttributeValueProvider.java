/*
 * Reuses the comma-joining project-list provider under the key "id" instead of "projectId".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("projectListProjectListAttributeValueProvider")
public class ProjectListProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

	/**
	 * This field hides the inherited constant. Code that reads
	 * ProjectListAttributeValueProvider.PROJECT_ID_KEY still gets "projectId".
	 */
	public static final String PROJECT_ID_KEY = "id";

	@Override
	public String getWidgetAttributeKey() {
		return PROJECT_ID_KEY;
	}
}
