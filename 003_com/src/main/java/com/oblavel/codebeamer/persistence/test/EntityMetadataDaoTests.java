/*
 * JUnit tests for the inherited entityMetadataDao, covering global metadata, which has null entity
 * type and entity ids, and metadata bound to an entity. prepareDummy stores the creator user and
 * sets the scope; testMetadataCrud is the create, read, update and delete path shared by both
 * kinds. The finder tests create five rows, then look one up by its definition key, both singly
 * and through a one-key list, and check it with assertEntityMetadata.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

/**
 * Unit tests for EntityMetadataDao implementations.
 *
 */
public class EntityMetadataDaoTests extends AbstractPersistenceTests {
	
	/**
	 * Tests CRUD operations on global metadata.
	 */
	public void testGlobalMetadataCrud() {
		EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();
		prepareDummy(entityMetadata, true);
		
		testMetadataCrud(entityMetadata);
	}
		
	/**
	 * Tests CRUD operations on entity metadata.
	 */
	public void testEntityMetadataCrud() {
		EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();
		prepareDummy(entityMetadata, false);

		testMetadataCrud(entityMetadata);
	}
	
	/**
	 * The metadata must already have a stored creator and its scope set by prepareDummy; the steps
	 * run in a fixed order of create, read, optional duplicate check, update, delete, so each step
	 * works on the row the previous one left.
	 */
	protected void testMetadataCrud(EntityMetadataDto entityMetadata) {
		// Create
		entityMetadataDao.createEntityMetadata(entityMetadata);
		assertNotNull(entityMetadata.getId());
		
		EntityMetadataDto entityMetadata2 = entityMetadataDao.findById(entityMetadata.getId());
		assertEquals(entityMetadata, entityMetadata2);
		
		// Check uniqueness of (entity_type_id, entity_id, definition_id) tuple constraint
		// Unfortunately, due to the NULL entity_type_id and entity_id, the unique constraint is not violated.
		if (!entityMetadata2.isGlobal() && !DataAccessSupport.getInstance().getDatabaseProvider().getName().equals("derby")) {
			EntityMetadataDto entityMetadataDuplicate = TestObjectFactory.createEntityMetadata();
			entityMetadataDuplicate.setEntityTypeId(entityMetadata2.getEntityTypeId());
			entityMetadataDuplicate.setEntityId(entityMetadata2.getEntityId());
			entityMetadataDuplicate.setDefinition(entityMetadata2.getDefinition());
			entityMetadataDuplicate.setCreatedBy(entityMetadata2.getCreatedBy());
			try {
				entityMetadataDao.createEntityMetadata(entityMetadataDuplicate);
				fail("UNIQUE constraint violation expected");
			} catch (Exception ex) {
				// OK
			}
		}
		
		// Update
		entityMetadata2.setValue(entityMetadata2.getValue() + " (changed)");
		entityMetadataDao.updateEntityMetadata(entityMetadata2);
		
		EntityMetadataDto entityMetadata3 = entityMetadataDao.findById(entityMetadata2.getId());
		assertEquals(entityMetadata2.getValue(), entityMetadata3.getValue());
		
		// Delete
		entityMetadataDao.deleteEntityMetadata(entityMetadata3.getId());
		assertNull(entityMetadataDao.findById(entityMetadata3.getId()));
		
		// Deleting with a null id is expected to return without throwing.
		entityMetadataDao.deleteEntityMetadata((Integer)null);
	}
	
	/**
	 * Tests finders on global metadata.
	 */
	public void testGlobalMetadataFinders() {
		String dataKey = null;
		for (int i = 0; i < 5; i++) {
			EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();
			prepareDummy(entityMetadata, true);

			// Create
			entityMetadataDao.createEntityMetadata(entityMetadata);
			
			// Only the first row's definition key is kept; the lookups below target that single
			// row.
			if (dataKey == null) {
				dataKey = entityMetadata.getDefinition().getKey();
			}
		}
		
		// An unknown key is expected to give null rather than throw.
		assertNull(entityMetadataDao.findGlobalMetadataByKey("nosuchkey"));
		
		EntityMetadataDto globalMetadata = entityMetadataDao.findGlobalMetadataByKey(dataKey);
		assertEntityMetadata(globalMetadata, dataKey, true);
		
		// The list variant with one key is expected to return the same row first as the single-key
		// lookup.
		List<EntityMetadataDto> globalMetadatas = entityMetadataDao.findGlobalMetadataByKeys(PersistenceUtils.createSingleItemList(dataKey));
		EntityMetadataDto globalMetadata2 = globalMetadatas.get(0);
		assertEquals(globalMetadata, globalMetadata2);
		assertEntityMetadata(globalMetadata2, dataKey, true);
		
		EntityMetadataDto globalMetadata3 = entityMetadataDao.findById(globalMetadata.getId());
		assertEquals(globalMetadata, globalMetadata3);
	}
		
	/**
	 * Tests finders on entity metadata.
	 */
	public void testEntityMetadataFinders() {
		Integer entityTypeId = null;
		Integer entityId = null;
		String dataKey = null;
		for (int i = 0; i < 5; i++) {
			EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();
			prepareDummy(entityMetadata, false);
			// The first row fixes the entity and key; rows two to five are moved onto that same
			// entity, so all five rows belong to one entity.
			if (entityTypeId == null) {
				entityTypeId = entityMetadata.getEntityTypeId();
				entityId = entityMetadata.getEntityId();
				dataKey = entityMetadata.getDefinition().getKey();
			} else {
				entityMetadata.setEntityTypeId(entityTypeId);
				entityMetadata.setEntityId(entityId);
			}

			// Create
			entityMetadataDao.createEntityMetadata(entityMetadata);
		}
		
		assertNull(entityMetadataDao.findMetadataByEntityAndKey(entityTypeId, entityId, "nosuchkey"));
		
		EntityMetadataDto entityMetadata = entityMetadataDao.findMetadataByEntityAndKey(entityTypeId, entityId, dataKey);
		assertEquals(entityTypeId, entityMetadata.getEntityTypeId());
		assertEquals(entityId,     entityMetadata.getEntityId());
		assertEntityMetadata(entityMetadata, dataKey, false);
		
		List<EntityMetadataDto> entityMetadatas = entityMetadataDao.findMetadataByEntityAndKeys(entityTypeId, entityId, PersistenceUtils.createSingleItemList(dataKey));
		EntityMetadataDto entityMetadata2 = entityMetadatas.get(0);
		assertEquals(entityMetadata, entityMetadata2);
		assertEntityMetadata(entityMetadata2, dataKey, false);
		
		EntityMetadataDto entityMetadata3 = entityMetadataDao.findById(entityMetadata.getId());
		assertEquals(entityMetadata, entityMetadata3);
	}

	/**
	 * Creates dependent entities.
	 * 
	 * @param entityMetadata the EntityMetadataDto object for which the dependencies will be created
	 * @param isGlobal  true to set all entity type and entity id to null,
	 *                  false to set them to 1 and the creator's id
	 */
	protected void prepareDummy(EntityMetadataDto entityMetadata, boolean isGlobal) {
		userDao.create(entityMetadata.getCreatedBy());
		
		if (isGlobal) {
			entityMetadata.setEntityTypeId(null);
			entityMetadata.setEntityId(null);
		} else {
			entityMetadata.setEntityTypeId(new Integer(1));
			// The creator's id is read after userDao.create, so it reflects the stored user;
			// global rows keep both ids null instead.
			entityMetadata.setEntityId(entityMetadata.getCreatedBy().getId());
		}
	}
	
	/**
	 * Asserts that the given EntityMetadataDto object contains all needed values.
	 * 
	 * @param entityMetadata  the EntityMetadataDto object to validate
	 * @param expectedDataKey the expected data key to assert
	 * @param expectedIsGlobal the expected global state to assert
	 */
	protected static void assertEntityMetadata(EntityMetadataDto entityMetadata, String expectedDataKey, boolean expectedIsGlobal) {
		// The checks branch on expectedIsGlobal: global rows must have null entity ids, while
		// entity rows must have both set, and every row needs an id, value, creation time and
		// stored creator.
		assertNotNull(entityMetadata.getId());
		
		assertEquals(expectedIsGlobal, entityMetadata.isGlobal());
		if (expectedIsGlobal) {
			assertNull(entityMetadata.getEntityTypeId());
			assertNull(entityMetadata.getEntityId());
		} else {
			assertNotNull(entityMetadata.getEntityTypeId());
			assertNotNull(entityMetadata.getEntityId());
		}

		assertEquals(expectedDataKey, entityMetadata.getDefinition().getKey());
		assertNotNull(entityMetadata.getValue());
		
		assertNotNull(entityMetadata.getCreatedAt());
		assertNotNull(entityMetadata.getCreatedBy().getId());
	}
}
