/*
 * Records and checks whether a reminder email was already sent for an entity by using a public
 * label, named by the caller, as a marker on that entity. The check reads the entity's labels
 * through EntityLabelManager and compares names, and the setter adds or removes a label with that
 * name. The two methods are linked only by the tag name the caller passes to both.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationSupport {
	private static final Logger logger = Logger.getLogger(NotificationSupport.class);
	
	@Autowired
	private EntityLabelManager entityLabelManager;

	public boolean isAlreadySentRemainderEmail(IdentifiableDto subject, String tag) {
		
		// Labels are fetched for a one-element list and then narrowed to this entity; the result
		// can be null when the entity has none, and that case returns false.
		List<LabelDto> labels = entityLabelManager.findLabelsOnEntities(Arrays.asList(subject)).getLabelsForEntity(subject);
		if (labels != null) {
			for (LabelDto label: labels) {
				// Names are compared exactly and case-sensitively, and tag must not be null.
				if (tag.equals(label.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	public void setAlreadySentRemainderEmail(UserDto owner, ReferableDto subject, String tagName, boolean applied) throws AccessRightsException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Tagging the project, so we won't send email again:" + subject);
		}
		
		LabelDto tag = new LabelDto();
		tag.setName(tagName);
		tag.setPrivateLabel(false);
		// The applied flag is passed straight through, so this one method serves both to set and
		// to clear the marker.
		entityLabelManager.setTagApplied(owner, tag, ReferenceDto.of(subject), applied);
	}
}
