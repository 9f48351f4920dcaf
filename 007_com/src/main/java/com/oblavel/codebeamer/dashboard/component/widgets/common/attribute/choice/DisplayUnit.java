/*
 * Numeric display scales, each with an int factor; BILLIONS at 1,000,000,000 is below
 * Integer.MAX_VALUE, so it fits.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum DisplayUnit {

	WHOLE(1),
	
	HUNDREDS(100),
	
	THOUSANDS(1000),
	
	MILLIONS(1000000),
	
	BILLIONS(1000000000);
	
	private int factor;

	private DisplayUnit(int factor) {
		this.factor = factor;
	}
	
	public int getFactor() {
		return factor;
	}
}
