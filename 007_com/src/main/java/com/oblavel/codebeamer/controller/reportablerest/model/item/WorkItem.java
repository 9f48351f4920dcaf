package com.oblavel.codebeamer.controller.reportablerest.model.item;

import com.oblavel.codebeamer.controller.reportablerest.model.Attribute;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tracker item with its field values, keyed by field name (in field order).
 */
public class WorkItem {

	/**
	 * LinkedHashMap keeps insertion order, so fields come out in the order they were put; a map
	 * passed to setAttributes keeps its own order.
	 */
	private Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

	public Map<String, Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Attribute> attributes) {
		this.attributes = attributes;
	}
}
