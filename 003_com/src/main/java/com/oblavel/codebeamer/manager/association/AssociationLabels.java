/*
 * Builds the display strings for one association. The constructor resolves the target entity once
 * through EntityReferenceResolver, but only when both the target type id and target id are set.
 * getLabel and getDisplayName then read that cached reference. An association with no target type
 * is treated as a plain URL link.
 */
package com.oblavel.codebeamer.manager.association;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import org.apache.log4j.Logger;

/**
 * Association labels
 */
public class AssociationLabels {

	private static final Logger logger = Logger.getLogger(AssociationLabels.class);
	
	/**
	 * Referable Dto
	 */
	private ReferableDto ref;
	/**
	 * Association Dto
	 */
	private AssociationDto assoc;
	
	public AssociationLabels(final UserDto user, final AssociationDto dto) {
		this.assoc = dto; 
		if (dto.getToTypeId() != null && dto.getToId() != null) {
			ref = EntityReferenceResolver.getInstance().resolve(user, dto.getToTypeId(), dto.getToId());
		}
	}
	
	public String getLabel() {
		String name = "";
		
		// A target type with no resolved reference, because lookup failed or the target id was
		// null, logs a warning and leaves the empty string.
		if (assoc.getToTypeId() != null) {
			if (ref == null) {
				logger.warn("Cannot find reference object: " + assoc.getId());
			} else {
				name = ref.getShortDescription();
			}
		} else {
			name = assoc.getUrl();
		}

		return name;
	}
	
	public String getDisplayName() {
		String name = "";
		
		if (assoc.getToTypeId() != null) {
			if (ref == null) {
				logger.warn("Cannot find reference object: " + assoc.getId());
			} else {
				name = ref.getInterwikiLink();
			}
		} else {
			name = "url";
		}

		return name;
	}	
}
