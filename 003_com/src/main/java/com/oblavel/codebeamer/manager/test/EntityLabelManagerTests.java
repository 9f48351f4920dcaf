/*
 * Tests attaching labels to an entity and ranking a user's labels. testFinders attaches five new
 * labels, created by a populated user, to a populated wiki page through setEntityLabels. It then
 * reads the user's most relevant labels with no limit and with a limit of 3, and checks each
 * returned label with assertLabel.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EntityLabelManagerTests extends AbstractManagerTests {
	
    public static final Logger logger = Logger.getLogger(EntityLabelManagerTests.class);
	
	
    public void testFinders() throws AccessRightsException {
    	final UserDto user = findPopulatedUser();
    	final WikiPageDto wikiPage = findPopulatedProjectWikiPage();
    	
    	// entity type id of wiki pages
    	final Integer entityTypeId = 5;
    	final Integer entityId = wikiPage.getId();
    	
    	final List<LabelDto> labels = new ArrayList<LabelDto>();
    	for (int i = 0; i < 5; ++i) {
    		LabelDto label = TestObjectFactory.createLabel();
    		label.setCreatedBy(user);
    		labels.add(label);
    	}
    	
    	entityLabelManager.setEntityLabels(user, entityTypeId, entityId, labels);
    	
    	List<LabelDto> labels2 = entityLabelManager.findMostRelevantLabelsByUser(user, null);
    	
    	// verify
    	assertTrue(labels.size() <= labels2.size());
    	assertEntityLabels(labels2);
    	
    	labels2 = entityLabelManager.findMostRelevantLabelsByUser(user, 3);
    	// Exactly 3 can be expected because the five labels just set give the user more than
    	// three.
    	assertEquals(3, labels2.size());
    	assertEntityLabels(labels2);
    }

	protected static void assertEntityLabels(List<LabelDto> labels) {
		for (LabelDto label : labels) {
			assertLabel(label);
		}
	}
	
	/**
	 * Popularity may be zero but must be neither null nor negative, and both name fields must hold
	 * non-whitespace text.
	 */
	protected static void assertLabel(LabelDto label) {
		assertNotNull(label.getId());
		assertTrue(StringUtils.isNotBlank(label.getName()));
		assertTrue(StringUtils.isNotBlank(label.getDisplayName()));
		assertNotNull(label.getCreatedAt());
		assertNotNull(label.getCreatedBy());
		
		assertNotNull(label.getPopularity());
		assertTrue(label.getPopularity().intValue() >= 0);
	}
	
}
