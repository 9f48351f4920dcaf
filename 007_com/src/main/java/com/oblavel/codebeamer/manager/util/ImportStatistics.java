package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

/**
 * Stores the counter for the import summary report.
 *
 */
public class ImportStatistics extends LinkedHashMap<String, Numbers> {
	
	public ImportStatistics() {
		// The small initial capacity suits the few named parts of one report.
		super(8);
	}
	
	/**
	 * Removes the empty parts and checks whether any part is left.
	 */
	@Override
	public boolean isEmpty() {
		// This isEmpty is not read-only: it drops null or empty parts from the map before
		// answering.
		if (super.isEmpty()) {
			return true;
		}
		
		Iterator<Map.Entry<String, Numbers>> it = entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Numbers> entry = it.next();
			if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
				it.remove();
			}
		}
		
		return super.isEmpty();
	}
	
	/**
	 * Retrieves only the {@link Numbers} for the part specified by his name. If the part has a {@link Numbers} object assigned already, then that one is used.
	 */
	public Numbers numbers(String name) {
		Numbers result = get(name);
		if (result == null && name != null) {
			put(name, result = new Numbers());
		}
		return result;
	}
	
	/**
	 * Retrieves the {@link UserNumbers} for the part specified by his name. If the part has a {@link UserNumbers} object assigned already, then that one is used.
	 */
	public UserNumbers users(String name) {
		UserNumbers result = null;
		Numbers numbers = get(name);
		if (numbers instanceof UserNumbers) {
			result = (UserNumbers) numbers;
		} else if (name != null) {
			put(name, result = new UserNumbers());
		}
		return result;
	}
	
	/**
	 * Retrieves the {@link UserNumbers} for the "users" part, or creates a new empty one if needed.
	 */
	public UserNumbers users() {
		return users("users");
	}
	
	/**
	 * Retrieves the {@link Numbers} for the "groups" part, or creates a new empty one if needed.
	 */
	public Numbers groups() {
		return numbers("groups");
	}
	
	/**
	 * Retrieves the {@link TrackerItemNumbers} sub-report for the part specified by his name, or creates a new one with the given drilldown setting if needed.
	 */
	public TrackerItemNumbers items(String name, boolean drilldown) {
		TrackerItemNumbers result = null;
		Numbers numbers = get(name);
		if (numbers instanceof TrackerItemNumbers) {
			result = (TrackerItemNumbers) numbers;
		} else if (name != null) {
			put(name, result = new TrackerItemNumbers(drilldown));
		}
		return result;
	}
	
	/**
	 * Renders any {@link TrackerItemNumbers} part.
	 */
	public void render(UserDto user, HttpServletRequest request, Map<String, ? extends TrackerLayoutDto> itemLayouts, String remoteIdFieldName) {
		for (Map.Entry<String, Numbers> entry : entrySet()) {
			if (entry != null && entry.getValue() instanceof TrackerItemNumbers) {
				TrackerItemNumbers itemNumbers = (TrackerItemNumbers) entry.getValue();
				// Layouts are looked up by part name; a missing layout is passed on as null.
				TrackerLayoutDto itemLayout = itemLayouts != null ? itemLayouts.get(entry.getKey()) : null;
				itemNumbers.render(request, user, itemLayout, remoteIdFieldName);
			}
		}
	}
	
	/**
	 * Prepares all non-empty parts for the response view.
	 */
	public Map<String, Object> prepare(UserDto user, HttpServletRequest request, MessageSource messageSource) {
		Map<String, Object> result = Collections.<String, Object> emptyMap();
		if (size() > 0) {
			result = new LinkedHashMap<String, Object>(size());
			for (Map.Entry<String, Numbers> entry : entrySet()) {
				if (entry != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
					Object value = entry.getValue(); 
					if (value instanceof UserNumbers) {
						// Only user and item parts are converted for the view; other Numbers are
						// put in the result as they are.
						value = ResponseViewHandler.prepare(value, "UserNumbers", user, request, request.getLocale(), messageSource);
					} else if (value instanceof TrackerItemNumbers) {
						value = ResponseViewHandler.prepare(value, "TrackerItemNumbers", user, request, request.getLocale(), messageSource);
					}
					result.put(entry.getKey(), value);
				}
			}
		}
		return result;
	}
}
