/*
 * Common contract for selectable attribute enums: each returns the string stored for its choice.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

import java.io.Serializable;

public interface ChoiceAttribute extends Serializable {

	public String getName();

}
