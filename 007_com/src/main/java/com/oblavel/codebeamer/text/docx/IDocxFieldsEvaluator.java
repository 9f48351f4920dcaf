/*
 * Declares a contract for resolving named fields, given a variables map, either to a string or to
 * a list of content objects.
 */
package com.oblavel.codebeamer.text.docx;

import java.util.List;
import java.util.Map;

public interface IDocxFieldsEvaluator {

	public void setVariables(Map<String, Object> variables);

	public String getFieldValue(String fieldName, String currentText);

	public List<Object> getDocxNativeContent(String fieldName);

}
