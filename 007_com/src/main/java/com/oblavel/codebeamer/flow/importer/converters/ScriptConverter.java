/*
 * Converts one imported value by running a user-supplied script in a javax.script engine picked by
 * language name. The script text and language are bean properties. The injected application
 * context and HTTP request are passed to the script together with the input, field, column, import
 * form and, for issue imports, the tracker. With no script or no matching engine the value is
 * returned unchanged, and a failing script raises a runtime exception.
 */
package com.oblavel.codebeamer.flow.importer.converters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.flow.importer.ImportField;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.Scripts;
import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Converts values using scripts.
 * 
 */
public class ScriptConverter extends AbstractImportValueConverter<Object, Object> implements IImportValueConverter<Object, Object> {
	
	private static final Logger logger = Logger.getLogger(ScriptConverter.class);

	/** 
	 * @see com.oblavel.codebeamer.flow.importer.converters.AbstractImportValueConverter#init
	 */
	@Override
	public <Field extends ImportField, Entity> void init(final ImportForm<Field, Entity> importForm, final Integer column, final Field field) {
		// no init necessary
	}
	
	/**
	 * @see com.oblavel.codebeamer.flow.importer.converters.AbstractImportValueConverter#isAvailable
	 */
	@Override
	public boolean isAvailable(final ImportField importField) {
		// The field is ignored, so the converter is offered for every field as long as at least
		// one scripting language is registered.
		return !getScriptLanguages().isEmpty();
	}

	@JsonIgnore
	public List<PropertyValue> getScriptLanguages() {
		return Scripts.getScriptLanguages();
	}
		
	/**
	 * If no engine is registered under this name, convert returns the input unchanged.
	 */
	private String scriptLanguage="JavaScript";

	/**
	 * Name of the selected language in which the script is written.
	 */
	public String getScriptLanguage() {
		return scriptLanguage;
	}
	
	public void setScriptLanguage(final String value) {
		this.scriptLanguage = value;
	}
	
	private String script;
	
	/**
	 * The script to execute for single value or cell 
	 */
	public String getScript() {
		return script;
	}
	
	public void setScript(final String value) {
		this.script = value;
	}
	
	/**
	 * Transient, so these are left out of Java serialization and, by default, out of the
	 * reflective toString.
	 */
	@Autowired
	private transient ApplicationContext applicationContext;
	
	@Autowired
	private transient HttpServletRequest request;

	/**
	 * @return currently selected ScriptEngine based on the scriptLanguage field.
	 */
	protected ScriptEngine getEngine() {
		// A null or empty language gives null instead of an engine lookup, and convert treats that
		// as "skip".
		if (StringUtils.isEmpty(scriptLanguage)) {
			return null;
		}
		return ScriptingCache.get().getEngineByName(scriptLanguage);
	}
	
	@Override
	public Object convert(final Object source, final ImportField field, final Integer columnMappedToField, final ImportForm<?, ?> importForm) {
		if (StringUtils.isEmpty(script)) {
			if (logger.isDebugEnabled()) logger.debug("Skipping conversion because script is empty");
			return source;
		}

		final ScriptEngine engine = getEngine();
		if (engine ==null) {
			if (logger.isDebugEnabled()) logger.debug("No script language selected, or language <" + scriptLanguage + "> not found: conversion is skipped.");
			return source;
		}
		
		// New bindings are made for every call, so variables a script sets for one cell are not
		// seen by the next.
		final Bindings bindings = engine.createBindings();
		bindings.put("applicationContext", applicationContext); // gives the script access to the application's beans
		bindings.put("input", source);
		// Binding the bindings object itself lets the script read or add variables by name.
		bindings.put("bindings", bindings);
		bindings.put("request", request);
		bindings.put("field", field);
		bindings.put("column", columnMappedToField);
		bindings.put("importForm", importForm);
		// Only issue imports bind "tracker"; for other forms the name is not bound.
		if (importForm instanceof ImportIssueForm) {
			final ImportIssueForm issueImportForm = (ImportIssueForm)importForm;
			final TrackerDto tracker = issueImportForm.getTracker();
			bindings.put("tracker", tracker);
		}

		// The user stays null when no request was injected.
		UserDto user = null;
		if (request != null) {
			user = ControllerUtils.getCurrentUser(request);
		}
		bindings.put("user", user);
		try {
			// Whatever eval returns becomes the converted value, null included.
			return engine.eval(script, bindings);
		} catch (final Throwable ex) {
			// Catching Throwable also wraps Errors, and the message names both the script and the
			// input value.
			throw new CodebeamerRuntimeException("Evaluation of script <" + script + "> has failed on <" +source+ "> because:<" + ex.getMessage() + ">", ex);
		}
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
