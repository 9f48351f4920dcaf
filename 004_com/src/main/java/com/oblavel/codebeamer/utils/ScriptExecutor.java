/*
 * Evaluates Groovy script text against a Binding, which can be built from a Velocity context, and
 * logs each failure together with the source line it points at. Every call to evaluate creates a
 * new GroovyShell over the given binding. On a GroovyRuntimeException, evaluate reads the line
 * number out of the stack trace, then either rethrows or returns null. The three typed helpers
 * pass false, so a failure reaches their callers only as null.
 */
package com.oblavel.codebeamer.utils;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovyShell;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.regexp.RE;
import org.apache.velocity.context.Context;

/**
 * Helper class for executing groovy-scripts
 */
public class ScriptExecutor {

	private static final Log log = LogFactory.getLog(ScriptExecutor.class);

	private static final ScriptExecutor instance = new ScriptExecutor();

	public static ScriptExecutor getInstance() {
		return instance;
	}

	public Binding velocityContextToGroovyBinding(Context velocityContext) {
		Binding groovyBinding = new Binding();
		for (int i = 0; i < velocityContext.getKeys().length; i++) {
				String key = (String) velocityContext.getKeys()[i];
				groovyBinding.setVariable(key, velocityContext.get(key));
		}
		return groovyBinding;
	}

	public Object evaluate(String script, Binding binding, boolean throwException) {

		Object result = null;
		try {
			GroovyShell shell = new GroovyShell(binding);
			result = shell.evaluate(script);
		} catch (GroovyRuntimeException ex) {
			// Returns -1 when no script frame is found in the trace.
			int lineNo = extractLineNo(ex);
			String errorline = null;
			if( lineNo != -1 ) {
				String [] lines = script.split("\n");
				// Line numbers are 1-based, so 6 maps to lines[5]; a number past the end, such as
				// 3 on a 2-line script, leaves errorline null.
				if(lineNo > 0 && lines.length >= lineNo) {
					errorline = lines[lineNo-1];
				}
			}

			log.error("Error while evaluating script:\n=== groovy starts here ===\n" + script
					+ "\n=== groovy ends here ===\n" + "Error at line:" + lineNo + " -->" + errorline
					+ "\n Binding: " + binding.getVariables(), ex);
			// When false, the failure is only logged and null is returned.
			if (throwException) {
				throw ex;
			}
		}

		return result;
	}

	/**
	 * Return line number if the exception's stack trace contains a script frame like: (Script19.groovy:6)
	 * @param ex	exception to extract error-details from
	 * @return	line number, or -1 if the stack trace did not contain line-number-information
	 */
	private int extractLineNo(GroovyRuntimeException ex) {
		StringWriter buf = new StringWriter();
		// The trace is rendered to text so that the regular expression can search it.
		ex.printStackTrace(new PrintWriter(buf));
		String stackTrace = buf.toString();

		try {
			// at Script19.run(Script19.groovy:1)
			RE extract = new RE("at Script.*\\(Script([0-9]*).groovy:([0-9]*)\\)");
			if(!extract.match(stackTrace)) {
				return -1;
			}
			// Group 2 holds the digits after ".groovy:", so "(Script19.groovy:6)" gives 6; an
			// empty group makes parseInt throw, which the catch below turns into -1.
			return Integer.parseInt(extract.getParen(2));
		} catch (Exception anyex) {
			log.debug("Exception extracting line-no from " + stackTrace, anyex);
			return -1;
		}
	}

	public boolean evaluateAsBoolean(String script, Binding binding) {
		Object result = evaluate(script, binding, false);

		// A null result, from a failure or a script yielding null, gives false; a non-Boolean
		// result throws ClassCastException.
		return (result != null) ? ((Boolean) result).booleanValue() : false;// default
	}

	public int evaluateAsInteger(String script, Binding binding) {
		Object result = evaluate(script, binding, false);

		// A null result gives 0, as above.
		return (result != null) ? ((Integer) result).intValue() : 0;// default
	}

	public String evaluateAsString(String script, Binding binding) {
		Object result = evaluate(script, binding, false);

		return (String) result;
	}
}
