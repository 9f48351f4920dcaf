/*
 * A label map keyed by reference id that tells whether an id is special and renders that id as its
 * label.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.HashMap;
import java.util.Map;

public class LabelMapSpecialValueResolver extends HashMap<String,String> implements ReferenceHandlerSupport.SpecialValueResolver {
	
	public LabelMapSpecialValueResolver() {
		super(8);
	}
	
	public LabelMapSpecialValueResolver(Map<String,String> labelMap) {
		super(labelMap);
	}
	
	public String put(IdentifiableDto dto, String value) {
		String key = ReferenceHandlerSupport.getReferenceId(dto);
		// DTOs with no reference id are not stored and yield null.
		return key != null ? super.put(key, value) : null;
	}
	
	@Override
	public boolean isSpecialReferenceId(String id) {
		return containsKey(id);
	}
	
	@Override
	public String renderAsHTML(String id) {
		String text = get(id);
		// Ids without a label in the map are rendered unchanged.
		return text != null ? text : id;
	}
	
}
