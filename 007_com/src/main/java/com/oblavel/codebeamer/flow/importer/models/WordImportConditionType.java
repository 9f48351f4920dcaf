/*
 * Defines the fixed set of text conditions an import rule can test. Each condition is a shared
 * instance holding a numeric id, a name, a regex template and a modifier string, where "i" marks
 * the case-insensitive variant. The templates carry a __VALUE__ token for the value being matched,
 * while HAS_STYLE and both REGEXP kinds have no template. CONDITION_TYPES gathers every constant
 * in one list.
 */
package com.oblavel.codebeamer.flow.importer.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WordImportConditionType implements Serializable {
    public static final WordImportConditionType NO_CONDITION = new WordImportConditionType(0, "no_condition", ".*", "");
    public static final WordImportConditionType CONTAIN = new WordImportConditionType(1, "contain", "__VALUE__", "");
    public static final WordImportConditionType CONTAIN_I = new WordImportConditionType(2, "contain_i", "__VALUE__", "i");
    /**
     * The negative lookahead before each consumed character makes the whole line match only when
     * no position in it starts the value.
     */
    public static final WordImportConditionType NOT_CONTAIN = new WordImportConditionType(3, "not_contain", "^((?!__VALUE__).)*$", "");
    public static final WordImportConditionType NOT_CONTAIN_I = new WordImportConditionType(4, "not_contain_i", "^((?!__VALUE__).)*$", "i");
    /**
     * Escaped twice in source, so the stored string holds two backslash characters before each b.
     */
    public static final WordImportConditionType WHOLE_WORD = new WordImportConditionType(5, "whole_word", "\\\\b__VALUE__\\\\b", "");
    public static final WordImportConditionType WHOLE_WORD_I = new WordImportConditionType(6, "whole_word_i", "\\\\b__VALUE__\\\\b", "i");
    public static final WordImportConditionType HAS_STYLE = new WordImportConditionType(7, "has_style", null, "");
    public static final WordImportConditionType REGEXP = new WordImportConditionType(101, "regexp", null, "");
    public static final WordImportConditionType REGEXP_I = new WordImportConditionType(102, "regexp_i", null, "i");
	/**
	 * Built by an instance initializer of an anonymous ArrayList subclass, so list order is the
	 * order of the add calls, with HAS_STYLE first rather than in id order.
	 */
	public static final List<WordImportConditionType> CONDITION_TYPES = new ArrayList<WordImportConditionType>() {{
			add(HAS_STYLE);
			add(NO_CONDITION);
			add(CONTAIN);
			add(CONTAIN_I);
			add(NOT_CONTAIN);
			add(NOT_CONTAIN_I);
			add(WHOLE_WORD);
			add(WHOLE_WORD_I);
			add(REGEXP);
			add(REGEXP_I);
		}
	};
	
	private Integer id;
	private String name;
	private String pattern;
	private String modifiers;
	
	/**
	 * Each kind is one shared instance, so calling a setter on a constant changes it for every
	 * user of that constant.
	 */
	public WordImportConditionType(Integer id, String name, String pattern, String modifiers) {
		this.id = id;
		this.name = name;
		this.pattern = pattern;
		this.modifiers = modifiers;
	}
		
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public String getModifiers() {
		return modifiers;
	}
	public void setModifiers(String modifiers) {
		this.modifiers = modifiers;
	}
}
