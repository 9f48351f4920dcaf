package com.oblavel.codebeamer.flow.importer.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How the conditions of a Word import rule are combined: all of them must hold, or any of them.
 */
public class WordImportAllConditionType implements Serializable {
	/**
	 * Ids 0 and 1. No equals is defined, so instances compare by identity.
	 */
	public static final WordImportAllConditionType ALL = new WordImportAllConditionType(0, "all");
	public static final WordImportAllConditionType ANY = new WordImportAllConditionType(1, "any");

	/**
	 * Lists ALL then ANY, in id order, as an anonymous ArrayList subclass.
	 */
	public static final List<WordImportAllConditionType> ALL_CONDITION_TYPES = new ArrayList<WordImportAllConditionType>() {{
			add(ALL);
			add(ANY);
		}
	};

	private Integer id;
	private String name;

	public WordImportAllConditionType(Integer id, String name) {
		this.id = id;
		this.name = name;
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
}
