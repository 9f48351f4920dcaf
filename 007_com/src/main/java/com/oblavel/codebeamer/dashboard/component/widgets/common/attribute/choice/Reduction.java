/*
 * Choice of before, after, or after then before; the last is stored without separators as
 * "afterthenbefore".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Reduction implements ChoiceAttribute {
	
	BEFORE("before"),
	
	AFTER("after"),
	
	AFTER_THEN_BEFORE("afterthenbefore");
	
	private final String name;
	
	Reduction(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
	
}
