package com.oblavel.codebeamer.text.excel;

import java.util.Map;

/**
 * Evaluator that leaves input untouched, useful where scripting must be disabled.
 */
public class NoScriptEvaluator implements IEvaluator {

	@Override
	public String evaluate(String script, Map<String, Object> variables, boolean evaluateAsTemplate) throws Exception {
		// do not evaluate the script at all, treat it as string constant
		return script;
	}

}
