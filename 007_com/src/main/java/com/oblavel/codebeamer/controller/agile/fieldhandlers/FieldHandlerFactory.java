/*
 * Maps field ids to handlers. The status, assigned-to and version fields each get one shared
 * handler, built once in the static block; any other id gets a new
 * GeneralSwimlaneChoiceFieldHandler for that id.
 */
package com.oblavel.codebeamer.controller.agile.fieldhandlers;

import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Factory for creating a FieldHandler instance for changing issue fields
 * 
 */
public abstract class FieldHandlerFactory {

	private static final Map<Integer, FieldHandler> handlers = new HashMap<Integer, FieldHandler>(); 
	
	static {
		handlers.put(TrackerItemFieldHandler.STATUS_LABEL_ID, new StatusFieldHandler());
		handlers.put(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, new AssignedToFieldHandler());
		handlers.put(TrackerItemFieldHandler.VERSION_LABEL_ID, new ReleaseFieldHandler());
	}
	
	public static FieldHandler createHandlerForField(Integer fieldId) {
		FieldHandler handler = handlers.get(fieldId);
		if (handler == null) {
			return new GeneralSwimlaneChoiceFieldHandler(fieldId);
		}
		return handler;
	}
	
	/**
	 * Returns the map's key set view, so it holds only the three specially handled ids, not the
	 * ids served by the general handler.
	 */
	public static Set<Integer> getSupportedFieldIds() {
		return handlers.keySet();
	}
}
