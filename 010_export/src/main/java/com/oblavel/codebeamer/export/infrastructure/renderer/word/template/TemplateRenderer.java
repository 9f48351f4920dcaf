package com.oblavel.codebeamer.export.infrastructure.renderer.word.template;

import org.apache.velocity.VelocityContext;

/**
 * Renders a value for a merge field.
 */
public interface TemplateRenderer {

	/**
	 * Renders a given merge field with data.
	 */
	String render(String mergeFieldName, String mergeFieldValue, VelocityContext velocityContext);

}
