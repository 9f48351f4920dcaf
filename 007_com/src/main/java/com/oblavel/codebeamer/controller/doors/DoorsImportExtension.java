package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

/**
 * Hook into a DOORS import: called for each item the import creates, updates or deletes.
 * A result of false vetoes the operation on that item.
 */
public interface DoorsImportExtension {

	boolean onCreate(JsonNode object, TrackerItemDto item);

	/**
	 * Receives both item and orig, unlike onCreate, which gets only the new item.
	 */
	boolean onUpdate(JsonNode object, TrackerItemDto item, TrackerItemDto orig);

	boolean onDelete(JsonNode object, TrackerItemDto item, TrackerItemDto orig);
}
