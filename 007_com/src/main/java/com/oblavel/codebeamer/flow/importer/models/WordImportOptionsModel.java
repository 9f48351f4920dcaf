/*
 * Bean carrying the options of one Word import: a map from string keys to style actions, and the
 * ordered list of rules; both fields stay null until set.
 */
package com.oblavel.codebeamer.flow.importer.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WordImportOptionsModel implements Serializable {
	private Map<String, WordImportStyleAction> styleActionMap;
	private List<WordImportRule> rules;
	
	public Map<String, WordImportStyleAction> getStyleActionMap() {
		return styleActionMap;
	}
	public void setStyleActionMap(Map<String, WordImportStyleAction> styleActionMap) {
		this.styleActionMap = styleActionMap;
	}
	public List<WordImportRule> getRules() {
		return rules;
	}
	public void setRules(List<WordImportRule> rules) {
		this.rules = rules;
	}
}
