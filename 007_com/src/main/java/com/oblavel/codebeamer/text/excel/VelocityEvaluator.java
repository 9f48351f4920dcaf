/*
 * Evaluates an expression by rendering it as a Velocity template, with the caller's variables as
 * the template context, through an injected shared renderer.
 */
package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Level;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Velocity based Excel expression evaluator
 * 
 */
public class VelocityEvaluator implements IEvaluator {
	/**
	 * Set by Spring injection, so evaluate throws a NullPointerException on an instance created
	 * outside the container.
	 */
	@Autowired
	private TemplateRenderer templateRenderer;


	@Override
	public String evaluate(String script, Map<String, Object> variables, boolean evaluateAsTemplate) throws Exception {
		VelocityContext ctx = new VelocityContext(variables);

		// Render errors are logged at WARN level.
		return templateRenderer.render(script, ctx, new TemplateRenderer.Parameters().setErrorLogLevel(Level.WARN));
	}

	@Override
	public String toString() {
		// Reflection lists every field, including the renderer.
		return ReflectionToStringBuilder.toString(this);
	}
}
