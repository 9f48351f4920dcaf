/*
 * Counts an id as special only when it is a key of the label map, and renders it as that key's
 * mapped text, giving null for ids not in the map.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import java.util.HashMap;
import java.util.Map;

/**
 * Specialvalue resolver based on a label/value map.
 */
public class LabelMapSpecialValueResolver implements ReferenceHandlerSupport.SpecialValueResolver {
	
	protected Map labelMap = new HashMap();
	
	public LabelMapSpecialValueResolver() {
	}

	public LabelMapSpecialValueResolver(Map labelMap) {
		// The given map is kept by reference, so later changes to it change which ids count as
		// special.
		this.labelMap = labelMap;
	}
	
	public boolean isSpecialReferenceId(String string) {		
		return labelMap.containsKey(string);
	}

	public String renderAsHTML(String string) {
		String text = (String) labelMap.get(string);
		return text;
	}
	
	public String toString() {
		return "LabelMapSpecialValueResolver[" + labelMap +"]"; 
	}
}
