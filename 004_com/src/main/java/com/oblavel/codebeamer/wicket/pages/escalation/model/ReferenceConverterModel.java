/*
 * Adapts a model holding a collection of identifiable objects to a String model of their ids, so a
 * text-based component can edit the collection. Reading turns the current collection into an id
 * string. Writing resolves an id string back into objects and sets a new list on the wrapped
 * model. No string is stored here; each call goes through the wrapped model.
 */
package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Converts a list of {@link IdentifiableDto} to an Id-string like "2,3,4" and back.
 * 
 */
public class ReferenceConverterModel extends Model<String> {

	private static final Logger logger = Logger.getLogger(ReferenceConverterModel.class);
	private IModel<Collection<? extends IdentifiableDto>> referencesModel;

	public ReferenceConverterModel(IModel<? extends Collection<? extends IdentifiableDto>> referencesModel) {
		// Unchecked cast, so setObject can hand a plain new list to the wrapped model whatever its
		// declared collection type.
		this.referencesModel = (IModel<Collection<? extends IdentifiableDto>>) referencesModel;
	}

	@Override
	public String getObject() {
		Collection<? extends IdentifiableDto> refs = referencesModel.getObject();
		if (logger.isDebugEnabled()) {
			logger.debug("Converting references to id-string:" + refs);
		}
		// A null collection gives an empty string rather than a null value.
		String refIds = refs == null ? "" : ReferenceHandlerSupport.getReferenceIds(refs, false);
		if (logger.isDebugEnabled()) {
			logger.debug("Converted:" + refIds);
		}
		return refIds;
	}

	@Override
	public void setObject(String refIds) {
		if (logger.isDebugEnabled()) {
			logger.debug("Converting id-string to references:" + refIds);
		}
		// The three leading arguments are passed as null. The result is copied into a new
		// ArrayList, so the wrapped model gets its own list.
		List<? extends IdentifiableDto> identifiables = ReferenceHandlerSupport.resolveReferencesToIdentifiables(
			null, null, null, refIds);
		referencesModel.setObject(new ArrayList(identifiables));
	}

}
