package com.oblavel.codebeamer.datatransfer;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.Collection;

/**
 * The {@link ResourceSelection} holding IDs in the string format of various types of items.
 * These IDs can be used to generate URLs to specific web pages.
 */
@SuppressWarnings("serial")
public class ReferenceSelection extends ResourceSelection<String> {
 
	public ReferenceSelection(Collection<? extends String> refCollection) {
		super(refCollection);
	}
	
	/**
	 * @return <code>TRUE</code> if the collection of selected items have the object passed as parameter.
	 */
	public boolean contains(Object object) {
		// Entities are matched by their reference id string rather than by equality; other objects
		// use the inherited check.
		if (!isEmpty() && object instanceof IdentifiableDto) {
			String objectRefId = ReferenceHandlerSupport.getReferenceId((IdentifiableDto) object);
			return getItems().contains(objectRefId);
		}
		return super.contains(object);
	}
}
