/*
 * Checks the entity-reference DAO against the persistence layer. References are stored per source
 * type and id with setEntityReferences, where passing null removes them, and are read back by
 * source or by target. Each test builds its DTOs through TestObjectFactory and ends with a null
 * call, so it removes what it stored.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EntityReferenceDaoTests extends AbstractPersistenceTests {

	/**
	 * Integer.MAX_VALUE stands for a type or id that matches no stored row, so any finder queried
	 * with it must return an empty list.
	 */
	private static final Integer INVALID_ID = new Integer(Integer.MAX_VALUE);

	public void testCrud() {
		List<EntityReferenceDto> entityReferences = new ArrayList<EntityReferenceDto>();
		for (int i = 0; i < 5; i++) {
			entityReferences.add(TestObjectFactory.createEntityReference());
		}
		EntityReferenceDto entityReference = entityReferences.get(0);

		// Clearing first makes the emptiness check hold even if this source already had
		// references. All five references are then stored under the first one's source type and
		// id, so the count read back must be five.
		entityReferenceDao.setEntityReferences(entityReference.getFromTypeId(), entityReference.getFromId(), null);
		assertTrue(entityReferenceDao.findBySource(entityReference.getFromTypeId(), entityReference.getFromId()).isEmpty());

		entityReferenceDao.setEntityReferences(entityReference.getFromTypeId(), entityReference.getFromId(), entityReferences);
		List sourceEntityReferences = entityReferenceDao.findBySource(entityReference.getFromTypeId(), entityReference.getFromId());
		assertEquals(entityReferences.size(), sourceEntityReferences.size());
		assertTrue(entityReferenceDao.findBySource(entityReference.getFromTypeId(), INVALID_ID).isEmpty());
		assertTrue(entityReferenceDao.findBySource(INVALID_ID, entityReference.getFromId()).isEmpty());

		sourceEntityReferences = entityReferenceDao.findByTarget(entityReference.getToTypeId(), entityReference.getToId());
		// Only non-emptiness is checked for the target, because the other four references may
		// point to other targets.
		assertFalse(sourceEntityReferences.isEmpty());
		assertTrue(entityReferenceDao.findByTarget(entityReference.getToTypeId(), INVALID_ID).isEmpty());
		assertTrue(entityReferenceDao.findByTarget(INVALID_ID, entityReference.getToId()).isEmpty());

		entityReferenceDao.setEntityReferences(entityReference.getFromTypeId(), entityReference.getFromId(), null);
		assertTrue(entityReferenceDao.findBySource(entityReference.getFromTypeId(), entityReference.getFromId()).isEmpty());
	}

	/**
	 * Stores one reference with a 257-character URL and one with a null URL under the same source.
	 * There is no assertion, so the test passes as long as neither setEntityReferences call
	 * throws, and the final null call removes both.
	 */
	public void testUrlTruncation() {
		EntityReferenceDto entityReference = TestObjectFactory.createEntityReference();
		int length = 257;
		String longUrl = StringUtils.repeat("*", length);
		assertEquals(length, longUrl.length());
		entityReference.setUrl(longUrl);

		List data = new ArrayList();
		data.add(entityReference);
		EntityReferenceDto entityReference2 = TestObjectFactory.createEntityReference();
		entityReference2.setUrl(null);
		data.add(entityReference2);
		entityReferenceDao.setEntityReferences(entityReference.getFromTypeId(), entityReference.getFromId(), data);
		entityReferenceDao.setEntityReferences(entityReference.getFromTypeId(), entityReference.getFromId(), null);
	}
}
