/*
 * Pairs an attributed link type, built either from an id and name or from another instance, with a
 * map of custom labels keyed by attribute name.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collections;
import java.util.Map;

public class AssociationExportConfiguration<F extends NamedDto> extends AttributedDto {

	private Map<String, F> attribs;		// Custom labels for association attributes.
	
	public AssociationExportConfiguration(Integer id, String name, Map<String, F> attribs) {
		super(id, name, null, null);
		setAttribs(attribs);
	}
	
	public AssociationExportConfiguration(AttributedDto linkType, Map<String, F> attribs) {
		super(linkType);
		setAttribs(attribs);
	}
	
	public Map<String, F> getAttribs() {
		return attribs;
	}
	
	public void setAttribs(Map<String, F> attribs) {
		// Null or empty input becomes an empty map, so getAttribs never returns null.
		this.attribs= (attribs != null && attribs.size() > 0) ? attribs : Collections.<String, F>emptyMap();
	}
	
}
