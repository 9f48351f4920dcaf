package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collections;
import java.util.Map;

public class AssociationImportConfiguration extends AssociationTypeDto {

	private Map<Object, TrackerLayoutLabelDto> attribs;		// Custom labels for association fields.
	
	public AssociationImportConfiguration(AssociationTypeDto type, Map<Object, TrackerLayoutLabelDto> attribs) {
		super(type);
		// A null or empty map becomes an immutable empty map, so getField never fails on null and
		// returns null for any attribute.
		this.attribs= (attribs != null && attribs.size() > 0) ? attribs : Collections.<Object, TrackerLayoutLabelDto>emptyMap();
	}
	
	public Map<Object, TrackerLayoutLabelDto> getAttribs() {
		return attribs;
	}
	
	/**
	 * Get the field whose custom label is to be used as the attribute.
	 * @param attribute
	 */
	public TrackerLayoutLabelDto getField(Object attribute) {
		return attribs.get(attribute);
	}

}
