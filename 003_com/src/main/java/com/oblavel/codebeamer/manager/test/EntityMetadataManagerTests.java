/*
 * Exercises the entity metadata manager against prepopulated data: a full create, read, update and
 * delete cycle, the lookups for global and per-entity values by key, and the user-editable finder
 * that merges definitions registered for an entity type with values stored for one entity. Each
 * test builds DTOs with TestObjectFactory, stores them through the manager as a populated user,
 * then reads them back and compares them with assertBeanEquals, leaving out the "definition"
 * property. testUserEditable also registers definitions on the shared entityMetadataRegistry.
 * assertEntityMetadata checks type, id and key, and that having a value goes together with having
 * a creator and creation time.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDefinitionDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link IEntityMetadataManager} Tests.
 */
public class EntityMetadataManagerTests extends AbstractManagerTests {

	/**
	 * Tests basic CRUD operations of {@link IEntityMetadataManager}.
	 */
	public void testCrud() {
		// The same user performs every manager call and is also recorded as the creator.
		UserDto user = findPopulatedUser();
		ArtifactDto artifact = findPopulatedProjectWikiPage();

		// The factory supplies the definition and value; the test only sets the owning entity
		// (type id 5 and the wiki page's id) and the creator.
		EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();
		entityMetadata.setEntityTypeId(new Integer(5));
		entityMetadata.setEntityId(artifact.getId());
		entityMetadata.setCreatedBy(user);

		// create
		entityMetadataManager.create(user, entityMetadata);
		// create writes the new id back into the passed object, and all later reads and the delete
		// use that id.
		assertTrue(entityMetadata.getId() > 0);

		// read
		EntityMetadataDto entityMetadata2 = entityMetadataManager.findById(user, entityMetadata.getId());

		// The definition property is left out of the comparison, so only the remaining bean
		// properties must match.
		assertBeanEquals(entityMetadata, entityMetadata2, "definition");

		// A freshly created record has no modification stamp; the update below is expected to fill
		// in both fields.
		assertNull(entityMetadata2.getModifiedAt());
		assertNull(entityMetadata2.getModifiedBy());

		// update
		entityMetadata.setValue(entityMetadata.getValue() + " (changed)");
		entityMetadataManager.update(user, entityMetadata);

		// re-read
		EntityMetadataDto entityMetadata3 = entityMetadataManager.findById(user, entityMetadata.getId());

		assertBeanEquals(entityMetadata, entityMetadata3, "definition");

		assertNotNull(entityMetadata3.getModifiedAt());
		assertNotNull(entityMetadata3.getModifiedBy());

		// delete
		entityMetadataManager.delete(user, entityMetadata.getId());
		// After deletion findById returns null instead of throwing.
		assertNull(entityMetadataManager.findById(user, entityMetadata.getId()));
	}

	/**
	 * Tests additional finders of {@link IEntityMetadataManager}.
	 */
	public void testFinders() {
		UserDto user = findPopulatedUser();

		// create global metadata
		EntityMetadataDto globalMetadata = TestObjectFactory.createEntityMetadata();
		// Null entity type and id make this a global record, which is what findGlobalByKey and
		// findGlobalByKeys look up.
		globalMetadata.setEntityTypeId(null);
		globalMetadata.setEntityId(null);
		globalMetadata.setCreatedBy(user);
		entityMetadataManager.create(user, globalMetadata);

		// create entity-level metadata
		EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();
		entityMetadata.setEntityTypeId(new Integer(1));
		entityMetadata.setEntityId(user.getId()); // arbitrary selected entity identifier
		entityMetadata.setCreatedBy(user);
		entityMetadataManager.create(user, entityMetadata);

		// test findById
		assertNull(entityMetadataManager.findById(user, -1));

		EntityMetadataDto globalMetadata2 = entityMetadataManager.findById(user, globalMetadata.getId());
		assertBeanEquals(globalMetadata, globalMetadata2, "definition");

		EntityMetadataDto entityMetadata2 = entityMetadataManager.findById(user, entityMetadata.getId());
		assertBeanEquals(entityMetadata, entityMetadata2, "definition");

		// test findGlobalByKey
		assertNull(entityMetadataManager.findGlobalByKey(user, "nosuchkey"));

		// The key comes from the read-back copy's definition, so this also checks that findById
		// filled in the definition.
		EntityMetadataDto globalMetadata3 = entityMetadataManager.findGlobalByKey(user, globalMetadata2.getDefinition()
				.getKey());
		assertBeanEquals(globalMetadata, globalMetadata3, "definition");

		// test findGlobalByKeys
		List<EntityMetadataDto> globalMetadatas = entityMetadataManager.findGlobalByKeys(user, Arrays.asList(
			"nosuchkey", globalMetadata.getDefinition().getKey()));

		// The unknown key is skipped rather than producing a null entry, so asking for two keys
		// yields one result.
		assertEquals(1, globalMetadatas.size());

		assertBeanEquals(globalMetadata, (EntityMetadataDto) globalMetadatas.get(0), "definition");

		// test findByEntityAndKey
		assertNull(entityMetadataManager.findByEntityAndKey(user, -1, entityMetadata.getEntityId(), entityMetadata
				.getDefinition().getKey()));
		// Each of these three calls gets one wrong part (type -1, id -1, or an unknown key) and
		// must return null; only the call with all three matching finds the record.
		assertNull(entityMetadataManager.findByEntityAndKey(user, entityMetadata.getEntityTypeId(), -1, entityMetadata
				.getDefinition().getKey()));
		assertNull(entityMetadataManager.findByEntityAndKey(user, entityMetadata.getEntityTypeId(), entityMetadata
				.getEntityId(), "nosuchkey"));

		EntityMetadataDto entityMetadata3 = entityMetadataManager.findByEntityAndKey(user, entityMetadata
				.getEntityTypeId(), entityMetadata.getEntityId(), entityMetadata.getDefinition().getKey());
		assertBeanEquals(entityMetadata, entityMetadata3, "definition");

		// test findByEntityAndKeys
		List<EntityMetadataDto> entityMetadatas = entityMetadataManager.findByEntityAndKeys(user, entityMetadata
				.getEntityTypeId(), entityMetadata.getEntityId(), Arrays.asList("nosuchkey", entityMetadata
				.getDefinition().getKey()));

		// As with the global finder, the unknown key contributes nothing, leaving exactly one
		// match.
		assertEquals(1, entityMetadatas.size());

		assertBeanEquals(entityMetadata, (EntityMetadataDto) entityMetadatas.get(0), "definition");
	}

	/**
	 * Test {@link IEntityMetadataManager#findUserEditableByEntity(UserDto, Integer, Integer)}.
	 */
	public void testUserEditable() {
		UserDto user = findPopulatedUser();
		Integer entityTypeId = new Integer(5);
		Integer entityId = findPopulatedArtifact().getId();

		EntityMetadataDefinitionDto userEditableMetadataDefinition = null;

		// Keys already registered for type 5 before the test; the user-editable finder is expected
		// to return one entry for each of them on top of the ones added here.
		List<String> preConfiguredMetadataKeys = entityMetadataRegistry.findMetadataKeysByEntityType(entityTypeId);
		final int expectedPreconfiguredUserEditableMetadataCount = preConfiguredMetadataKeys.size();

		// prepare test data
		final int expectedUserEditableMetadataCount = 3;
		List<String> userEditableMetadataKeys = new ArrayList<>();
		// Registers three new definitions for the type without storing any value, and keeps the
		// first one for the value created later.
		for (int i = 0; i < expectedUserEditableMetadataCount; ++i) {
			EntityMetadataDefinitionDto entityMetadataDefinition = TestObjectFactory.createEntityMetadataDefinition();
			entityMetadataRegistry.register(entityTypeId, entityMetadataDefinition);
			userEditableMetadataKeys.add(entityMetadataDefinition.getKey());
			if (userEditableMetadataDefinition == null) {
				userEditableMetadataDefinition = entityMetadataDefinition;
			}
		}

		final int expectedHiddenMetadataCount = 2;
		List<String> hiddenMetadataKeys = new ArrayList<>();
		// These two records are stored with values, but their definitions are not registered for
		// the type, so the test expects them to be missing from findUserEditableByEntity.
		for (int i = 0; i < expectedHiddenMetadataCount; ++i) {
			EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();

			entityMetadata.setEntityTypeId(entityTypeId);
			entityMetadata.setEntityId(entityId);
			entityMetadata.setCreatedBy(user);
			entityMetadataManager.create(user, entityMetadata);

			hiddenMetadataKeys.add(entityMetadata.getDefinition().getKey());
		}

		List<String> allMetadataKeys = new ArrayList<>();
		allMetadataKeys.addAll(userEditableMetadataKeys);
		allMetadataKeys.addAll(hiddenMetadataKeys);

		// test user-editable metadata finder with no values
		List<EntityMetadataDto> entityMetadatas = entityMetadataManager.findByEntityAndKeys(user, entityTypeId, entityId, allMetadataKeys);

		// Five keys are requested, but only the two hidden records have stored values, so
		// findByEntityAndKeys returns two.
		assertEquals(expectedHiddenMetadataCount, entityMetadatas.size());

		for (EntityMetadataDto entityMetadata : entityMetadatas) {
			assertEntityMetadata(entityMetadata, entityTypeId, entityId, hiddenMetadataKeys, Boolean.TRUE);
		}

		List<EntityMetadataDto> userEditableEntityMetadatas = entityMetadataManager.findUserEditableByEntity(user, entityTypeId, entityId);

		// With P preconfigured keys the result has P + 3 entries: one per registered key, none for
		// the two hidden records.
		assertEquals(expectedPreconfiguredUserEditableMetadataCount + expectedUserEditableMetadataCount, userEditableEntityMetadatas.size());

		int userEditableEntityMetadataCount = 0;
		for (EntityMetadataDto userEditableEntityMetadata : userEditableEntityMetadatas) {
			if (userEditableMetadataKeys.contains(userEditableEntityMetadata.getDefinition().getKey())) {
				// Entries for the newly registered keys have no stored value yet, so their value
				// must be null.
				assertEntityMetadata(userEditableEntityMetadata, entityTypeId, entityId, userEditableMetadataKeys, Boolean.FALSE);
				++userEditableEntityMetadataCount;
			} else {
				// Passing null skips the value check for preconfigured keys, whose values depend
				// on prepopulated data.
				assertEntityMetadata(userEditableEntityMetadata, entityTypeId, entityId, preConfiguredMetadataKeys, null);
			}
		}

		assertEquals(expectedUserEditableMetadataCount, userEditableEntityMetadataCount);

		// test user-editable metadata finder with one value
		EntityMetadataDto userEditableEntityMetadataCreated = TestObjectFactory.createEntityMetadata();

		userEditableEntityMetadataCreated.setEntityTypeId(entityTypeId);
		userEditableEntityMetadataCreated.setEntityId(entityId);
		// Reusing the first registered definition attaches the new value to a user-editable key.
		userEditableEntityMetadataCreated.setDefinition(userEditableMetadataDefinition);
		userEditableEntityMetadataCreated.setCreatedBy(user);
		entityMetadataManager.create(user, userEditableEntityMetadataCreated);

		entityMetadatas = entityMetadataManager.findByEntityAndKeys(user, entityTypeId, entityId, allMetadataKeys);

		// Stored values are now the two hidden ones plus one user-editable one, giving 3 results,
		// which happens to equal expectedUserEditableMetadataCount.
		assertEquals(expectedUserEditableMetadataCount, entityMetadatas.size());

		for (EntityMetadataDto entityMetadata : entityMetadatas) {
			if (userEditableEntityMetadataCreated.getDefinition().getKey().equals(entityMetadata.getDefinition().getKey())) {
				assertEntityMetadata(entityMetadata, entityTypeId, entityId, userEditableMetadataKeys, Boolean.TRUE);
			} else {
				assertEntityMetadata(entityMetadata, entityTypeId, entityId, hiddenMetadataKeys, Boolean.TRUE);
			}
		}

		userEditableEntityMetadatas = entityMetadataManager.findUserEditableByEntity(user, entityTypeId, entityId);

		// The count stays at P + 3 because a stored value fills the existing entry for its key
		// instead of adding a second one.
		assertEquals(expectedPreconfiguredUserEditableMetadataCount + expectedUserEditableMetadataCount, userEditableEntityMetadatas.size());

		userEditableEntityMetadataCount = 0;
		for (EntityMetadataDto userEditableEntityMetadata : userEditableEntityMetadatas) {
			if (userEditableEntityMetadataCreated.getDefinition().getKey().equals(userEditableEntityMetadata.getDefinition().getKey())) {
				assertEntityMetadata(userEditableEntityMetadata, entityTypeId, entityId, userEditableMetadataKeys, Boolean.TRUE);
				++userEditableEntityMetadataCount;
			} else if (userEditableMetadataKeys.contains(userEditableEntityMetadata.getDefinition().getKey())) {
				assertEntityMetadata(userEditableEntityMetadata, entityTypeId, entityId, userEditableMetadataKeys, Boolean.FALSE);
				++userEditableEntityMetadataCount;
			} else {
				assertEntityMetadata(userEditableEntityMetadata, entityTypeId, entityId, preConfiguredMetadataKeys, null);
			}
		}

		assertEquals(expectedUserEditableMetadataCount, userEditableEntityMetadataCount);
	}

	/**
	 * Asserts set entity metadata DTO validity.
	 */
	protected static void assertEntityMetadata(EntityMetadataDto entityMetadata, Integer expectedEntityTypeId, Integer expectedEntityId, List<String> expectedKeys, Boolean isValueExpected) {
		assertEquals(expectedEntityTypeId, entityMetadata.getEntityTypeId());
		assertEquals(expectedEntityId, entityMetadata.getEntityId());
		assertTrue(expectedKeys.contains(entityMetadata.getDefinition().getKey()));

		// TRUE requires a value, FALSE requires none, and null skips this check.
		if (isValueExpected != null) {
			if (isValueExpected) {
				assertNotNull(entityMetadata.getValue());
			} else {
				assertNull(entityMetadata.getValue());
			}
		}

		// An entry without a value must also lack creator and creation time, and an entry with a
		// value must have both.
		if (entityMetadata.getValue() == null) {
			assertNull(entityMetadata.getCreatedBy());
			assertNull(entityMetadata.getCreatedAt());
		} else {
			assertNotNull(entityMetadata.getCreatedBy());
			assertNotNull(entityMetadata.getCreatedAt());
		}
	}

}
