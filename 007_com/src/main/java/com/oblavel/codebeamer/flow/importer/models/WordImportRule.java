/*
 * One import rule, held as a serializable bean: a list of conditions, a WordImportAllConditionType
 * value that goes with them, and the style action to apply. All fields stay null until set.
 */
package com.oblavel.codebeamer.flow.importer.models;

import java.io.Serializable;
import java.util.List;

public class WordImportRule implements Serializable {

	/**
	 * The setter stores the given list reference as is, without copying or checking it.
	 */
	private List<WordImportCondition> conditions;
	private WordImportAllConditionType allConditionType;
	private WordImportStyleAction styleAction;

	public List<WordImportCondition> getConditions() {
		return conditions;
	}
	public void setConditions(List<WordImportCondition> conditions) {
		this.conditions = conditions;
	}
	public WordImportAllConditionType getAllConditionType() {
		return allConditionType;
	}
	public void setAllConditionType(WordImportAllConditionType allConditionType) {
		this.allConditionType = allConditionType;
	}
	public WordImportStyleAction getStyleAction() {
		return styleAction;
	}
	public void setStyleAction(WordImportStyleAction styleAction) {
		this.styleAction = styleAction;
	}
}
