/*
 * Enum with two constants, BEFORE and AFTER, and no fields or methods.
 */
package com.oblavel.codebeamer.controller.rest.v2;

public enum TrackerItemInsertPosition {
	BEFORE, AFTER
}
