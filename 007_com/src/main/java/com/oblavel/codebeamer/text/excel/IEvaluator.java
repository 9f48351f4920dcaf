package com.oblavel.codebeamer.text.excel;

import java.util.Map;

/**
 * Turns a script text into a string result given named variables.
 */
public interface IEvaluator {
	/**
	 * Evaluate a script
	 * 
	 * @param script
	 *            - the groovy template
	 * @param variables
	 *            - map containing the objects, accessible from the template
	 * @param evaluateAsTemplate
	 *            - should the script be interpreted as Template, or a simple Script
	 * @return parsed string result
	 */
	String evaluate(String script, Map<String, Object> variables, boolean evaluateAsTemplate) throws Exception;
}
