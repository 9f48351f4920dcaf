/*
 * Evaluates the text of .docx fields against a shared Groovy variable binding. getFieldValue first
 * runs the text as a Groovy expression through the injected script executor, and if that yields
 * null it renders the text as a simple template looked up in the scripting cache. Expression
 * results implementing IDocxNativeContent are never turned into strings; getDocxNativeContent
 * evaluates the expression afresh and returns that object's native list instead. Variables must be
 * set through setVariables before evaluation for fields to see them.
 */
package com.oblavel.codebeamer.text.docx;

import com.oblavel.codebeamer.utils.ScriptExecutor;
import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import groovy.lang.Binding;
import groovy.lang.Writable;
import groovy.text.Template;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements the evaluation of template-like propertiesReplacer that exist in .docx files.
 */
public class DocxFieldsEvaluator implements IDocxFieldsEvaluator {

	private static final Logger logger = Logger.getLogger(DocxFieldsEvaluator.class);

	@Override
	public String toString() {
		// Dumps every bound variable, so the output grows with the variable map.
		return getClass().getSimpleName() + "[binding:" + binding.getVariables() + "]";
	}

	protected Binding binding;

	@Autowired
	private ScriptExecutor scriptExecutor;

	public DocxFieldsEvaluator() {
		binding = new Binding();
	}

	/**
	 * Injects variables that shall be mapped to field placeholders.
	 * @param vars
	 */
	@Override
	public void setVariables(Map<String, Object> vars) {
		// Replaces the whole binding, so variables from an earlier call are no longer visible.
		binding = new Binding(vars);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.text.docx.IDocxFieldsEvaluator#getFieldValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getFieldValue(String docProperty, String currentText) {
		Object value = evaluatePropertyAsGroovyExpression(docProperty);

		// Returns null rather than text, which distinguishes native content from an unresolved
		// field, since that yields an empty string.
		if (value instanceof IDocxNativeContent) {
			if (logger.isDebugEnabled()) {
				logger.debug("The value for " + docProperty + " is a native docx content, will not return this a simple string");
			}
			return null;
		}

		// Null here covers both an expression that evaluated to null and one that threw, because
		// both come back as null.
		if (value == null) {
			value = evaluatePropertyAsGroovyTemplate(docProperty);
		}

		// A field that resolves by neither route becomes an empty string, never null.
		return (value == null) ? "" : String.valueOf(value);
	}

	protected Object evaluatePropertyAsGroovyExpression(String /*input groovy expression*/ docProperty) {
		if (docProperty == null) {
			return null;
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Evaluating <" + docProperty + "> as groovy expression");
			}
			// Any Throwable, such as a syntax error for plain text, is caught below and turns into
			// a null result.
			Object value = scriptExecutor.evaluate(docProperty, binding, true, Level.DEBUG);
			if (logger.isDebugEnabled()) {
				logger.debug("Evaluated <" + docProperty + "> to <" + value + ">");
			}
			return value;

		} catch (Throwable th) {
			if (logger.isDebugEnabled()) {
				logger.debug("Skipping field <" + docProperty + "> because this is not a groovy expression, because:" + th.getMessage(), th);
			}
		}
		return null;
	}

	protected Object evaluatePropertyAsGroovyTemplate(String docProperty) {
		Object result = null;
		if (docProperty == null) {
			return result;
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Evaluating <" + docProperty + "> as simple groovy template");
			}

			// The compiled template is looked up by the raw field text, so identical field texts
			// share one cache entry.
			Template template = ScriptingCache.get().getSimpleTemplateCache().getUnchecked(docProperty);
			Writable evaluated = template.make(binding.getVariables());
			result = evaluated.toString();

			if (logger.isDebugEnabled()) {
				logger.debug("Evaluated as groovy template:<" + docProperty + "> has result: <" + result + ">");
			}

			// in this case the value could not be processed, return an empty string for this case
			if (result != null && result.equals(docProperty) && removeEmptyField) {
				return "";
			} else {
				return result;
			}

		} catch (Throwable th) {
			logger.info("Skipping field <" + docProperty + "> because this is neither a groovy simple-template nor a groovy expression, because:"
					+ th.getMessage());

			if (logger.isDebugEnabled()) {
				logger.debug("Evaluation exception:", th);
			}
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.text.docx.IDocxFieldsEvaluator#getDocxNativeContent(java.lang.String)
	 */
	@Override
	public List<Object> getDocxNativeContent(String docProperty) {
		// Each call runs the expression again, so any side effects of the script repeat.
		Object object = evaluatePropertyAsGroovyExpression(docProperty);
		if (object instanceof IDocxNativeContent) {

			if (logger.isDebugEnabled()) {
				logger.debug("Found docx native content on field <" + docProperty + ">");
			}
			return ((IDocxNativeContent)object).getNativeContent();
		}

		return null;
	}

	/**
	 * Defaults to true, which blanks template fields that render unchanged.
	 */
	private boolean removeEmptyField = true;
	public boolean isRemoveEmptyField() {
		return removeEmptyField;
	}

	/**
	 * Whether a template field that evaluates to its own text is replaced by an empty string.
	 */
	public DocxFieldsEvaluator setRemoveEmptyField(boolean removeEmptyField) {
		this.removeEmptyField = removeEmptyField;
		return this;
	}

	/**
	 * Marks expression results that supply docx4j objects instead of text.
	 */
	public interface IDocxNativeContent {
		/**
		 * @return a list of native docx4j objects (images, paragraphs, content driven by scripts) representing the field's content.
		 */
		public List<Object> getNativeContent();
	}

}
