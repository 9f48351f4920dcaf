/*
 * Defines the actions an import can take for a matched style, as shared constants with an id and a
 * name, plus ACTIONS, which lists all five in display order.
 */
package com.oblavel.codebeamer.flow.importer.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WordImportStyleAction implements Serializable {
	public static final WordImportStyleAction DO_NOT_INCLUDE = new WordImportStyleAction(0, "do_not_include");
	public static final WordImportStyleAction ADD_NEW_ITEM = new WordImportStyleAction(1, "add_new_item");
	public static final WordImportStyleAction ATTACH_TO_PARENT = new WordImportStyleAction(2, "attach_to_parent");
	/**
	 * Declared with the subclass type so its tracker id can be read without a cast. As a shared
	 * instance its tracker id stays null; a tracker-specific action is made with the subclass's
	 * one-argument constructor.
	 */
	public static final WordImportTrackerStyleAction ADD_TO_TRACKER = new WordImportTrackerStyleAction();
	public static final WordImportStyleAction IMPORT_AS_CATEGORY = new WordImportCategoryStyleAction();
	
	public static final List<WordImportStyleAction> ACTIONS = new ArrayList<WordImportStyleAction>() {{
		add(ADD_NEW_ITEM);
		add(IMPORT_AS_CATEGORY);
		add(DO_NOT_INCLUDE);
		add(ATTACH_TO_PARENT);
		add(ADD_TO_TRACKER);
	}};

	private Integer id;
	private String name;
	
	public WordImportStyleAction(Integer id, String name) {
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
