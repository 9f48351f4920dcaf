package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.text.Collator;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;

/**
 * Comparator implementation to sort Dtos using name and locale data from a HTTP request. 
 * 
 */
public class CollatorComparator implements Comparator<NamedDto> {
	private Collator collator;
	
	public CollatorComparator(HttpServletRequest request) {
		// The collator follows the request's locale, so the sort order depends on the user's
		// language.
		this.collator = Collator.getInstance(ControllerUtils.getLocale(request));
	}
	
	/*(non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(NamedDto dto1, NamedDto dto2) {
		// Names are passed straight to the collator; DTOs with null names are not handled.
		return collator.compare(dto1.getName(), dto2.getName());
	}
}
