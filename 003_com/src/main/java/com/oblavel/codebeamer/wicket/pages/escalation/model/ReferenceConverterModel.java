/*
 * Adapts a model holding a list of identifiable DTOs into a Wicket String model, so a text
 * component can edit references as an id string. Reads turn the wrapped list into an id string,
 * and writes parse an id string back into a new list that replaces the wrapped model's object. No
 * string is kept in this model itself.
 */
package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ReferenceConverterModel extends Model<String>  {
	private static final Logger logger = Logger.getLogger(ReferenceConverterModel.class);
	/**
	 * Wrapped list model; every read and write goes through it.
	 */
	private IModel<ArrayList<? extends IdentifiableDto>> referencesModel;

	public ReferenceConverterModel(IModel<ArrayList<? extends IdentifiableDto>> referencesModel) {
		this.referencesModel = referencesModel;
	}

	private ReferenceHandlerSupport getResolver() {
		return new ReferenceHandlerSupport();
	}

	@Override
	public String getObject() {
		final List<? extends IdentifiableDto> refs = referencesModel.getObject();
		if (logger.isDebugEnabled()) {
			logger.debug("Converting references to id-string:" + refs);
		}
		// A null list gives an empty string instead of being passed to the resolver.
		final String refIds = refs == null ? "" : getResolver().getReferenceIds(refs);
		if (logger.isDebugEnabled()) {
			logger.debug("Converted:" + refIds);
		}
		return refIds;
	}
    
	@Override
	public void setObject(final String refIds) {
		if(logger.isDebugEnabled()) {
			logger.debug("Converting id-string to references:" + refIds);
		}
		// Any resolved reference that is not an IdentifiableDto is dropped by the filter below,
		// and a null result leaves the new list empty.
		final List<ReferableDto> refs = getResolver().resolveReferences(null, refIds);
		final ArrayList<IdentifiableDto> identifiables = new ArrayList<IdentifiableDto>();
		if (refs != null) {
			CollectionUtils.select(refs, new Predicate() {
				@Override
				public boolean evaluate(final Object object) {
					return object instanceof IdentifiableDto;
				}
			}, identifiables);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Converted:" + refs);
		}
		// The new list is set even when empty, so clearing the text clears the wrapped references.
		referencesModel.setObject(identifiables);
	}
}
