/*
 * Evaluates a script text against a map of variables, either as a plain Groovy script whose return
 * value becomes the string result, or as a Groovy template rendered with the variables. Both the
 * parsed scripts and the compiled templates come from the shared ScriptingCache, keyed by the
 * script text. It is the primary Spring service implementing IEvaluator.
 */
package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import groovy.lang.Binding;
import groovy.lang.Script;
import groovy.lang.Writable;
import groovy.text.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * 
 * Evaluate field as groovy template, or as a plain groovy script
 * 
 *
 */
@Service
@Primary
public class GroovyEvaluator implements IEvaluator {
	private static final Logger logger = Logger.getLogger(GroovyEvaluator.class);

	@Override
	public String evaluate(String script, Map<String, Object> variables, boolean evaluateAsTemplate) throws Exception {
		// A null script returns null before any cache lookup.
		if (script == null) {
			return null;
		}

		// A null map becomes an empty one, so the binding and the template always get a map.
		if (variables == null) {
			variables = new HashMap<>();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Evaluating script <" + script + "> with variables <" + variables + ">");
		}

		try {
			if (!evaluateAsTemplate) {
				// a plain script: its computed value is the result
				Script parsedScript = ScriptingCache.get().getScriptCache().getUnchecked(script);
				// The cached Script instance gets a fresh binding right before it runs, so this
				// call's variables are the ones used.
				parsedScript.setBinding(new Binding(variables));
				// A null script result stays null instead of becoming the text "null".
				return Objects.toString(parsedScript.run(), null);
			}
			// Templates are compiled once per script text and reused from the cache.
			Template template = ScriptingCache.get().getSimpleTemplateCache().getUnchecked(script);
			Writable evaluated = template.make(variables);

			return evaluated.toString();
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("Failed to evaluate script", ex);
			}
			throw ex;
		}
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
