/*
 * Gathers one item's field values under their names and writes them out as a flat JSON object.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

import com.fasterxml.jackson.annotation.JsonValue;
import com.oblavel.codebeamer.controller.rest.v2.model.base.NamedModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TordevelFieldValuesModel {

	private final Map<String, Object> fieldValues = new HashMap<>();

	/**
	 * Null values are skipped. A null for a key that is already present keeps the old value, and
	 * no key ever maps to null.
	 */
	public void safePut(String key, Object value) {
		if (value != null) {
			fieldValues.put(key, value);
		}
	}

	/**
	 * A null list adds nothing, and an empty list stores an empty name list. Models named A and B,
	 * for example, store ["A", "B"].
	 */
	public void putNamedModelList(String key, List<? extends NamedModel> list) {
		if (list != null) {
			List<String> names = list.stream()
					.map(NamedModel::getName)
					.collect(Collectors.toList());
			safePut(key, names);
		}
	}

	//needed for proper serialization
	@JsonValue()
	public Map<String, Object> asMap() {
		// Returns the live backing map and not a copy.
		return fieldValues;
	}
}
