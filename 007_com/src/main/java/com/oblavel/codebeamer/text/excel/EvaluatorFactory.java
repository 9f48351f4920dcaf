/*
 * Resolves a script evaluator by name and splits a leading "#!type" marker line from a script
 * text. In a name lookup, the word "script" means the default evaluator: the one passed in, or
 * else the autowired one. Any other name is matched against the IEvaluator beans in the
 * application context.
 */
package com.oblavel.codebeamer.text.excel;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class EvaluatorFactory {
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private IEvaluator _defaultEvaluator;

	/**
	 * Name that will be resolved to the _default_ evaluator
	 */
	public static final String DEFAULT_SCRIPT_NAME = "script";

	public IEvaluator getEvaluatorByName(final String name) {
		return this.getEvaluatorByName(name, null);
	}

	/**
	 * Returns null for a blank name or when no bean matches.
	 */
	public IEvaluator getEvaluatorByName(final String name, IEvaluator defaultEvaluator) {
		if (StringUtils.isBlank(name)) {
			return null;
		}

		if (defaultEvaluator == null) {
			defaultEvaluator = this._defaultEvaluator;
		}

		if (name.equalsIgnoreCase(DEFAULT_SCRIPT_NAME)) {
			return defaultEvaluator;
		}

		final Map<String, IEvaluator> evaluators = this.applicationContext.getBeansOfType(IEvaluator.class);
		for (String beanName : evaluators.keySet()) {
			// Matching ignores case, and a bare name also matches with "Evaluator" added, so "js"
			// finds a bean named "jsEvaluator"; the first match in the map's iteration order wins.
			if (beanName.equalsIgnoreCase(name) || beanName.equalsIgnoreCase(name + "Evaluator")) {
				return evaluators.get(beanName);
			}
		}
		return null;
	}

	class ScriptWithType {
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		/**
		 * Type of the script, taken from the <code>"#!"</code> marker line
		 */
		String scriptType = null;
		/**
		 * the script itself
		 */
		String script = "";
	}

	/**
	 * MULTILINE lets the marker match any whole line; \w* allows an empty type, so a bare "#!"
	 * line matches with type "".
	 */
	private static Pattern SCRIPT_PATTERN = Pattern.compile("^" + Pattern.quote("#!") + "(\\w*)$", Pattern.MULTILINE);

	public ScriptWithType findScriptTypeInText(final String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}

		// matches the first "#!" line in the text
		final Matcher matcher = SCRIPT_PATTERN.matcher(text);

		if (matcher.find()) {
			final int start = matcher.start();
			// Found the marker at position '0' ?
			if (start != 0) {
				// no, marker is somewhere in the text.
				return null;
			}

			final int end = matcher.end();

			ScriptWithType result = new ScriptWithType();
			result.scriptType = matcher.group(1);
			// Skips the one character after the marker, the line break: "#!js\nx=1" gives type
			// "js", end 4, and script "x=1"; for "#!js" or "#!js\n", the script stays "".
			if ((end + 1) < text.length()) {
				result.script = text.substring(end + 1);
			}
			return result;
		}

		return null;
	}

}
