/*
 * A holder that cannot be instantiated, with a shared -1 Integer constant and a factory returning
 * JsonView.TRUE.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ajax.JsonView;

public class TrackerTreeControllerUtils {
	private TrackerTreeControllerUtils() {
		// no instance
	}

	public static final Integer EMPTY_VALUE = Integer.valueOf(-1);

	public static JsonView defaultJsonView() {
		return JsonView.TRUE;
	}
}
