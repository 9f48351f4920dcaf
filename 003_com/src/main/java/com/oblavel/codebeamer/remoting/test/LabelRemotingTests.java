/*
 * Tests labels through the remote API: a create, read, update, delete cycle, finders that separate
 * public and private labels, and assignment of label sets to a tracker item under entity type id
 * 9, the value GroupTypeClassUtilsTests expects for TrackerItemDto.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

/**
 * Remote API tests for labels and label-assignments
 */
public class LabelRemotingTests extends AbstractRemotingTests {
	
	public void testCrud() throws AccessRightsException {
		
		LabelDto label = TestObjectFactory.createLabel();
		label.setCreatedBy(findRandomUser());
		
		label = api.createLabel(token, label);

		LabelDto label2 = api.findLabelById(token, label.getId());
		assertNotNull(label2.getId());
		assertEquals(label.getName(), label2.getName());
		
		// The local label, which holds the id returned by createLabel, is renamed and sent back,
		// then reloaded to confirm the new name.
		label.setName("remotelabel" + TestObjectFactory.getRandomString());

		api.updateLabel(token, label);
		
		LabelDto label3 = api.findLabelById(token, label.getId());
		assertEquals(label.getName(), label3.getName());
		
		api.deleteLabel(token, label.getId());
		
		assertNull(api.findLabelById(token, label.getId()));
	}
	
	public void testFinders() throws AccessRightsException {
		
		// create some public and private labels
		for (int i=0; i<8; ++i) {
			LabelDto label = TestObjectFactory.createLabel();
			
			// Indexes 0 to 4 give five public labels and 5 to 7 give three private ones, hence the
			// lower bounds 5 and 3 below; labels already on the server can only raise the counts.
			label.setPrivateLabel(i >= 5);
			
			api.createLabel(token, label);
		}
		
		LabelDto[] publicLabels = api.findAllPublicLabels(token);
		assertTrue(publicLabels.length >= 5);
		
		LabelDto[] privateLabels = api.findAllPrivateLabels(token);
		assertTrue(privateLabels.length >= 3);
	}
	
	public void testAssignment() throws Exception {
		
		TrackerItemDto trackerItem = findRandomTrackerItem();
		
		LabelDto[] labels = new LabelDto[8];
		
		for (int i=0; i<labels.length; ++i) {
			labels[i] = TestObjectFactory.createLabel();
			labels[i].setPrivateLabel(i >= 5);
		}
		
		// setEntityLabels receives fresh unsaved label DTOs, and the item may already carry
		// labels, so the check below is a lower bound.
		api.setEntityLabels(token, Integer.valueOf(9), trackerItem.getId(), labels);
		
		EntityLabelDto[] entityLabelsByEntity = api.findLabelsByEntity(token, Integer.valueOf(9), trackerItem.getId());
		assertTrue(entityLabelsByEntity.length >= labels.length);
		
		for (int i=0; i<entityLabelsByEntity.length; ++i) {
			assertEquals(Integer.valueOf(9), entityLabelsByEntity[i].getEntityTypeId());
			assertEquals(trackerItem.getId(), entityLabelsByEntity[i].getEntityId());
		}
		
		EntityLabelDto[] entityLabelsByLabel = api.findEntititesByLabel(token, entityLabelsByEntity[0].getLabel().getId());
		assertEquals(1, entityLabelsByLabel.length);
		assertEquals(entityLabelsByEntity[0].getLabel().getId(), entityLabelsByLabel[0].getLabel().getId());
		assertEquals(Integer.valueOf(9), entityLabelsByEntity[0].getEntityTypeId());
		assertEquals(trackerItem.getId(), entityLabelsByEntity[0].getEntityId());
		
		LabelDto[] labels2 = new LabelDto[5];
		for (int i=0; i<labels2.length; ++i)
			labels2[i] = labels[i];
		
		api.setEntityLabels(token, Integer.valueOf(9), trackerItem.getId(), labels2);
		
		EntityLabelDto[] entityLabelsByEntity2 = api.findLabelsByEntity(token, Integer.valueOf(9), trackerItem.getId());
		// Setting only the first five labels should drop the other three: for example 8
		// assignments before leave 5 after.
		assertEquals(entityLabelsByEntity.length - 3, entityLabelsByEntity2.length);
	}
}
