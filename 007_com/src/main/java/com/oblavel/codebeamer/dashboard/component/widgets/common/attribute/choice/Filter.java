/*
 * Kinds of content a filter can target, with a lookup from the stored name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Filter implements ChoiceAttribute {

	COMMIT("commit"),
	
	ISSUE("issue"),
	
	WIKIPAGE("wikipage"),
	
	DOCUMENT("document");

	private String name;
	
	private Filter(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "Issue" returns null. Null or unknown input also
	 * returns null, because equals on a non-null name returns false.
	 */
	public static Filter getInstance(String name) {
		Filter instance = null;
		
		for (Filter filter : Filter.values()) {
			if (filter.getName().equals(name)) {
				instance = filter;
				break;
			}
		}
		
		return instance;
	}
}
