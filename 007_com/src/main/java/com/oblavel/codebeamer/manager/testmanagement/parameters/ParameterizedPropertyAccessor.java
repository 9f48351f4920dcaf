/*
 * Reads and writes one text value, plus a completion callback.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

public interface ParameterizedPropertyAccessor {
	String getValue();
	void setValue(String value);
	void onComplete();
}
