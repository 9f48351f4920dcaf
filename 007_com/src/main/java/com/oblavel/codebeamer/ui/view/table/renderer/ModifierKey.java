/*
 * Modifier shown in hotkey tooltips: ALT or CTRL.
 */
package com.oblavel.codebeamer.ui.view.table.renderer;

public enum ModifierKey {
	
	CTRL,
	ALT;
}
