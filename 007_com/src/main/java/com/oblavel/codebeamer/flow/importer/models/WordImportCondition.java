package com.oblavel.codebeamer.flow.importer.models;

import java.io.Serializable;

/**
 * One condition of a Word import rule: its kind and the value it tests (a text, or a JSON array
 * for a list of values).
 */
public class WordImportCondition implements Serializable {

	private WordImportConditionType type;
	/**
	 * Typed Object so it can hold a text or a JSON array; readers must check which.
	 */
	private Object value;

	public WordImportConditionType getType() {
		return type;
	}

	public void setType(WordImportConditionType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
