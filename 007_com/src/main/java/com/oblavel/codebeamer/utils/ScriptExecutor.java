package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

/**
 * Utilities for script evaluation.
 */
public class ScriptExecutor {
	private static final Logger log = Logger.getLogger(ScriptExecutor.class);

	private static final ScriptExecutor instance = new ScriptExecutor();
	/** @return singleton instance. */
	public static ScriptExecutor getInstance() {
		return instance;
	}

	public Binding velocityContextToGroovyBinding(Context velocityContext) {
		Map<String, Object> asMap = convertVelocityContextToMap(velocityContext);
		return new Binding(asMap);
	}

	public static Map<String, Object> convertVelocityContextToMap(Context velocityContext) {
		return TemplateRenderer.convertVelocityContextToMap(velocityContext);
	}

	/**
	 * Evaluated the script passed as argument.
	 *
	 * @param script
	 *            the Groovy script to evaluate
	 * @param binding
	 *            input parameters bound to the script execution
	 * @param throwException
	 *            if true, throw the exception should any kind of errors occur
	 *            during executing the script
	 * @return the result of the script, or null on error
	 */
	public <T> T evaluate(String script, Binding binding, boolean throwException)
	{
		return evaluate(script, binding, throwException, Level.WARN);
	}

	/**
	 * Evaluated the script passed as argument.
	 *
	 * @param script
	 *            the Groovy script to evaluate
	 * @param binding
	 *            input parameters bound to the script execution
	 * @param throwException
	 *            if true, throw the exception should any kind of errors occur
	 *            during executing the script
	 * @param logLevel
	 *            the level script errors are logged with
	 * @return the result of the script, or null on error
	 */
	@SuppressWarnings("unchecked")
	public <T> T evaluate(String script, Binding binding, boolean throwException, Level logLevel)
	{
		T result = null;
		try
		{
			binding = initCommonVariables(binding);
			Script parsedScript = ScriptingCache.get().getScriptCache().get(script);
			parsedScript.setBinding(binding);

			result = (T) parsedScript.run();
		}
		catch (GroovyRuntimeException ex)
		{
			handleGroovyRuntimeException(script, binding, throwException, logLevel, ex);
		}
		catch (Throwable th)
		{
			// Wrapped Groovy errors are unwrapped so they get the same line-number logging as
			// direct ones.
			if (th.getCause() instanceof GroovyRuntimeException)
			{
				handleGroovyRuntimeException(script, binding, throwException, logLevel,
						(GroovyRuntimeException) th.getCause());
			}
			else
			{
				// Non-Groovy failures are logged only at debug, and null is returned unless
				// throwException is set.
				log.debug(th);

				if (throwException)
				{
					// Wraps any other failure in CodebeamerRuntimeException.
					throw new CodebeamerRuntimeException(th);
				}
			}
		}
		return result;
	}

	private void handleGroovyRuntimeException(String script, Binding binding, boolean throwException, Level logLevel,
			GroovyRuntimeException ex)
	{
		if (log.isEnabledFor(logLevel))
		{
			int lineNo = -1;
			lineNo = extractLineNo(ex);
			String errorLineContent = null;
			if (lineNo != -1)
			{
				String[] lines = script.split("\n");
				// Line numbers are 1-based, so line lineNo is lines[lineNo - 1]; e.g. 12 reads
				// lines[11].
				if (lines.length >= lineNo)
				{
					errorLineContent = lines[lineNo - 1];
				}
			}
			log.log(logLevel, ex.getMessage(), ex);

			String errorLine = lineNo == -1 ? "" : "Error at line:" + lineNo + " -->" + errorLineContent;
			log.log(logLevel, "Error while evaluating script:\n=== groovy starts here ===\n" + script + "\n=== groovy ends here ===\n" + errorLine + "\n Binding: "
					+ binding.getVariables(), ex);
		}
		if (throwException) {
			// Rethrows the original Groovy exception, not a wrapped one.
			throw ex;
		}
	}

	private Binding initCommonVariables(Binding binding) {
		// A null binding gets a fresh one, so callers may pass null; an existing binding is
		// modified in place.
		if (binding == null) {
			binding = new Binding();
		}
		// Make the logger available to scripts as 'logging'
		binding.setVariable("logging", log);
		return binding;
	}

	/**
	 * Exctract the script line-number associated with this groovy-exception.
	 *
	 * @param ex
	 * @return the Line-no, or -1 for unknown
	 */
	protected static int extractLineNo(GroovyRuntimeException ex){
		// When the message already holds "@ line", -1 is returned so no extra line text is logged.
		if(ex.getMessage().contains("@ line")){
			return -1; // line no reported correctly - no need to hack
		}
		StringWriter buf = new StringWriter();
		ex.printStackTrace(new PrintWriter(buf));
		final String stackTrace = buf.toString();
		return extractLineNo(stackTrace);
	}

	/**
	 * Group 1 is the script class number and group 2 the line; e.g. "at
	 * Script4.run(Script4.groovy:12)" gives 12.
	 */
	private static final Pattern LINENO_EXTRACT = Pattern.compile("at Script.*\\(Script([0-9]*).groovy:([0-9]*)\\)");

	/**
	 * Find the first groovy line-numer - classname - line-no pattern within
	 * the stacktrace and return the number at the end.
	 *
	 * e.g.
	 * at Script4.run(Script4.groovy:12)
	 * ==> will give 12
	 * at Script38.$tt$2(Script38.groovy:1)
	 * ==> will give 1
	 *
	 * @param stackTrace
	 * @return the 2. capture-group as a number, or -1 when pattern could not be found.
	 */
	public static int extractLineNo(final String stackTrace)
	{
		try{
			final Matcher m = LINENO_EXTRACT.matcher(stackTrace);
			if(!m.find())
			{
				return -1;
			}
			final String line = m.group(2);
			// An empty group 2 makes parseInt throw, which is caught below and gives -1.
			return Integer.parseInt(line);
		}
		catch (Exception anyex)
		{
			log.debug("Exception extracting line-no from " +stackTrace, anyex);
			return -1;
		}
	}

	/**
	 * Evaluate the text as a groovy condition and returns with its result.
	 * Exceptions are not thrown; when one occurs, the return value is 'false'.
	 *
	 * @param groovyCondition
	 *            the Groovy-expression to evaluate
	 * @param binding
	 *            input parameters bound to the script execution
	 * @return when script result contains no exceptions, the result of script
	 *         evaluation as boolean, false for otherwise.
	 */
	public boolean evaluateAsBoolean(String groovyCondition, Binding binding) {
		// A non-Boolean result is treated as false.
		Object result = evaluate(groovyCondition, binding, false);

		return result instanceof Boolean ? (Boolean) result : false;
	}

	/**
	 * Evaluate the text as a groovy and return the result as an integer.
	 * Exceptions are not thrown; when one occurs, the return value is 0.
	 *
	 * @param script
	 *            the Groovy to evaluate
	 * @param binding
	 *            input parameters bound to the script execution
	 * @return when script result contains no exceptions, the result of script
	 *         evaluation as integer, 0 for otherwise.
	 */
	public int evaluateAsInteger(String script, Binding binding) {
		// A non-Integer result is treated as 0.
		Object result = evaluate(script, binding, false);

		return result instanceof Integer ? (Integer) result : 0;
	}

	/**
	 * Evaluate the text as a groovy and return the result as a string.
	 * Exceptions are not thrown; when one occurs, the return value is null.
	 *
	 * @param script
	 *            the Groovy to evaluate
	 * @param binding
	 *            input parameters bound to the script execution
	 * @return when script result contains no exceptions, the result of script
	 *         evaluation as a string, or null otherwise.
	 */
	public String evaluateAsString(String script, Binding binding) {
		// A character sequence result (such as a Groovy string) is converted; any other result
		// gives null.
		Object result = evaluate(script, binding, false);

		return result instanceof CharSequence ? result.toString() : null;
	}
}
