package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemCompiledExpression;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;

import java.io.Serializable;

import javax.el.ELException;
import javax.el.ValueExpression;

import org.apache.log4j.Logger;

/**
 * @param <T>  the expected type of the expression given to the constructor
 */
public class TrackerItemCompiledExpressionDto<T> implements Serializable, TrackerItemCompiledExpression<T> {

	/**
	 * The logger is registered under the interface class, not this class.
	 */
	private static final Logger log = Logger.getLogger(TrackerItemCompiledExpression.class);

	private String expression;
	private ValueExpression compiled;


	public TrackerItemCompiledExpressionDto(TrackerLayoutDto tracker, String expression, Class<? extends T> expectedType) throws ELException {
		this.setExpression(tracker, expression, expectedType);
	}

	protected void setExpression(TrackerLayoutDto tracker, String expression, Class<? extends T> expectedType) throws ELException {
		this.expression = expression;
		// Compiling can throw ELException. In that case expression has already been updated, but
		// compiled keeps its old value.
		this.compiled = TrackerItemFilterEL.compile(tracker, expression, expectedType);
	}

	/**
	 * The (possibly non compilable) expression to compile using {@link TrackerItemFilterEL#compile(TrackerLayoutDto, String, Class)}
	 * and evaluate with {@link #getValue(TrackerLayoutDto, TrackerItemDto)}
	 */
	public String getExpression() {
		return this.expression;
	}

	/**
	 * @return the compiled value expression
	 */
	protected ValueExpression getCompiled() {
		return this.compiled;
	}

	protected void setCompiled(ValueExpression compiled) {
		this.compiled = compiled;
	}

	/** Evaluate a compiled expression for the given item. */
	@Override
	@SuppressWarnings("unchecked")
	public T getValue(TrackerLayoutDto trackerLayout, TrackerItemDto trackerItem) {
		T value = null;

		if (this.compiled != null) {
			try {
				// Any failure during evaluation, including errors, is logged and turns into a null
				// result. The cast to T is unchecked.
				value = (T)TrackerItemFilterEL.execute(trackerLayout, trackerItem, this.compiled);
			}
			catch (Throwable ex) {
				this.getLogger().warn("Evaluating " + this + " for " + trackerItem + " failed", ex);
			}
		}

		return value;
	}

	@Override
	public String toString() {
		return (this.compiled != null ? this.compiled.toString() : "Uncompiled") + " [" + this.expression + "]";
	}

	public Logger getLogger() {
		return log;
	}

}
