/*
 * Two-constant choice; within this package the name Boolean means this enum, not
 * java.lang.Boolean.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Boolean {
	
	TRUE, FALSE
	
}
