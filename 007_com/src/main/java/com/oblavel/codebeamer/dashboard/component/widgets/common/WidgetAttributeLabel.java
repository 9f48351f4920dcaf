/*
 * Contract for objects that expose a label string through getLabel.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

public interface WidgetAttributeLabel {

	String getLabel();

}
