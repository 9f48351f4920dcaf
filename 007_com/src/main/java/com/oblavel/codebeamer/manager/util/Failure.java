/*
 * Holds one failed action as an action name, its parameters and an error message, each trimmed and
 * stored as null when blank. The main constructor and every setter normalise the same way, so
 * equals, hashCode and toString treat empty, blank and null text alike, and two failures that
 * differ only in surrounding whitespace compare equal.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores information about a failed action.
 *
 */
public class Failure implements Cloneable, BaseDto {
	private String action;
	private String params;
	private String error;
	
	public Failure(String action, String params, String error) {
		this.action = StringUtils.trimToNull(action);
		this.params = StringUtils.trimToNull(params);
		this.error = StringUtils.trimToNull(error);
	}
	
	/**
	 * A null source leaves all three fields null; the values are taken as already normalised and
	 * are not trimmed again.
	 */
	public Failure(Failure failure) {
		if (failure != null) {
			action = failure.getAction();
			params = failure.getParams();
			error = failure.getError();
		}
	}

	@Override
	protected Failure clone() {
		Failure copy;
		try {
			copy = (Failure) super.clone();
		} catch(CloneNotSupportedException ex) {
			// Fallback copy through the copy constructor, which gives the same field values as the
			// shallow clone.
			copy = new Failure(this);
		}
		return copy;
	}

	/**
	 * Retrieves the action name.
	 */
	public String getAction() {
		return action;
	}
	
	/**
	 * Sets the action name.
	 */
	public void setAction(String action) {
		this.action = StringUtils.trimToNull(action);
	}

	/**
	 * The formal parameters of the action.
	 */
	public String getParams() {
		return params;
	}
	
	/**
	 * Sets the action parameters.
	 */
	public void setParams(String params) {
		this.params = StringUtils.trimToNull(params);
	}

	/**
	 * Retrieves the reason of the failure.
	 */
	public String getError() {
		return error;
	}
	
	/**
	 * Sets the error message.
	 */
	public void setError(String error) {
		this.error = StringUtils.trimToNull(error);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj instanceof Failure) {
			Failure other = (Failure) obj;
			return StringUtils.equals(action, other.getAction()) && 
					StringUtils.equals(params, other.getParams()) &&
					StringUtils.equals(error, other.getError());
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the field hashes with XOR, with null as 0, so failures that are equal field by
		// field also share a hash.
		return (action != null ? action.hashCode() : 0) ^ (params != null ? params.hashCode() : 0) ^ (error != null ? error.hashCode() : 0);
	}

	@Override
	public String toString() {
		// The extra 4 characters cover the parenthesis pair and the colon-space separator; action
		// save, params id=5 and error denied give save(id=5): denied.
		StringBuilder buf = new StringBuilder(StringUtils.length(action) + StringUtils.length(params) + StringUtils.length(error) + 4);
		buf.append(action);
		if (params != null) {
			buf.append('(').append(params).append(')');
		}
		if (error != null) {
			buf.append(": ").append(error);
		}
		return buf.toString();
	}
}
