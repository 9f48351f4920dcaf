/*
 * JUnit tests for the inherited entityLabelDao, run against a real database: labels come from
 * TestObjectFactory, and prepareDummy persists each label's creator so it can be referenced. Every
 * label or user a test makes is added to the inherited garbage collection. onSetUp first deletes
 * all labels, so the exact counts asserted later match only the labels the running test created.
 * Most tests follow one order: build labels, assign them to an (entityTypeId, entityId) pair with
 * setEntityLabels, then check the result through the finder methods.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

/**
 * Unit tests for EntityLabelDao implementations.
 */
public class EntityLabelDaoTests extends AbstractPersistenceTests {
	
	@Override
	public void onSetUp() throws Exception {
		// It is possible we find some db leftover stuff, let's delete it.
		super.onSetUp();
		
		// super.onSetUp() runs first so the DAO is ready before findAll; deleting everything here
		// is what lets testFinders compare public and private label counts exactly.
		List<LabelDto> allLabels = entityLabelDao.findAll();
		entityLabelDao.deleteLabel(allLabels);
	}

	/**
	 * Tests standard CRUD operations on EntityLabelDao.
	 */
	public void testCrud() {
		List<LabelDto> labels = new ArrayList<LabelDto>();
		for (int i = 0; i < 5; i++) {
			LabelDto label = TestObjectFactory.createLabel();
			// The creator user must be stored before setEntityLabels, because the assignment and
			// the label both reference it.
			prepareDummy(label);
			labels.add(label);
			garbage.add(label);
		}

		// Create list
		Integer entityTypeId = 1;
		Integer entityId = 2;
		
		UserDto user = labels.get(0).getCreatedBy();
		
		// The test expects one assignment row per label passed in: five labels give five rows for
		// (1, 2) for this user.
		entityLabelDao.setEntityLabels(user, entityTypeId, entityId, labels);
		List<EntityLabelDto> entityLabels = entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		assertEquals(5, entityLabels.size());
		
		// A repeated identical query is expected to return the same number of rows as the first.
		List<EntityLabelDto> entityLabels2List = entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		assertEquals(entityLabels.size(), entityLabels2List.size());

		for (EntityLabelDto entityLabel : entityLabels) {
			LabelDto label = entityLabelDao.findLabelById(entityLabel.getLabel().getId());

			assertEquals(entityLabel.getLabel().getName(), entityLabelDao.findLabelById(entityLabel.getLabel().getId()).getName());

			assertEquals(user.getId(), entityLabel.getCreatedBy().getId());
			assertNotNull(entityLabel.getCreatedAt());
			assertEquals(user.getId(), label.getCreatedBy().getId());
			assertNotNull(label.getCreatedAt());
		}
		
		// Delete items from list
		labels.remove(0);
		labels.remove(1);
		// Add items to list
		for (int i = 0; i < 4; i++) {
			// These labels are neither prepared nor stored beforehand; the count of 7 below shows
			// that setEntityLabels still assigns them.
			labels.add(TestObjectFactory.createLabel());
		}
		
		entityLabelDao.setEntityLabels(user, entityTypeId, entityId, labels);
		
		// 3 kept plus 4 new gives 7, not 5 + 4 = 9, so setEntityLabels replaces the entity's
		// previous assignment set rather than appending to it.
		List<EntityLabelDto> entityLabels3 = entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		assertEquals(7, entityLabels3.size());
		
		// Add duplicates to list
		labels.clear();
		for (int i = 0; i < 2; i++) {
			labels.add(TestObjectFactory.createLabel());
		}
		// After the two adds the list is [x, y, y, y]; expecting 2 rows shows that repeated labels
		// collapse to one assignment and the earlier 7 are replaced.
		labels.add(labels.get(1));
		labels.add(labels.get(1));
		entityLabelDao.setEntityLabels(user, entityTypeId, entityId, labels);
		
		List<EntityLabelDto> entityLabels4 = entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		assertEquals(2, entityLabels4.size());
		
		LabelDto label = TestObjectFactory.createLabel();
		prepareDummy(label);
		entityLabelDao.createLabel(label);
		assertNotNull(label.getId());
		garbage.add(label);
		
		LabelDto label2 = TestObjectFactory.createLabel();
		// label2 copies the name, privacy flag and creator of an already stored label; createLabel
		// is expected to leave its id null instead of storing a second label with the same key.
		label2.setName(label.getName());
		label2.setPrivateLabel(label.getPrivateLabel());
		label2.setCreatedBy(label.getCreatedBy());
		entityLabelDao.createLabel(label2);
		assertNull(label2.getId());
		garbage.add(label2);
		
		// labels.get(0) is one of the two labels assigned in the duplicate step, so it already has
		// a database id to update and delete.
		label = labels.get(0);
		label.setName("My label");
		entityLabelDao.updateLabel(label);
		assertEquals("My label", entityLabelDao.findLabelById(label.getId()).getName());
		
		entityLabelDao.deleteLabel(label.getId());
		assertNull(entityLabelDao.findLabelById(label.getId()));
		
		// Deleting a label is also expected to remove all of its entity assignments.
		assertEquals(0, entityLabelDao.findEntititesByLabel(label.getId()).size());
		
		// The casts pick the Integer and List overloads; null ids, a null list and an empty list
		// are all expected to return without throwing.
		entityLabelDao.deleteLabel((Integer)null);
		entityLabelDao.deleteLabel((List)null);
		entityLabelDao.deleteLabel(new ArrayList<LabelDto>());
	}
	
	/**
	 * Tests merging of labels.
	 */
	public void testMerging() {
		LabelDto sourceLabel = TestObjectFactory.createLabel();
		prepareDummy(sourceLabel);
		garbage.add(sourceLabel);
		
		LabelDto targetLabel = TestObjectFactory.createLabel();
		prepareDummy(targetLabel);
		garbage.add(targetLabel);

		// Entity ids 1 to 6 under type 1: ids 1 and 2 get both labels, id 3 gets only the source,
		// and ids 4 to 6 get only the target, so the source starts on 3 entities and the target on
		// 5.
		for (int i = 0; i < 6; i++) {
			Integer entityTypeId = new Integer(1);
			Integer entityId = new Integer(1 + i);

			List<LabelDto> labels = new ArrayList<LabelDto>();
			if (i < 3) {
				labels.add(sourceLabel);
			}
			if (i < 2 || i >= 3) {
				labels.add(targetLabel);
			}
			
			entityLabelDao.setEntityLabels(sourceLabel.getCreatedBy(), entityTypeId, entityId, labels);
		}
		
		// The target id comes first. The union of the two label sets covers all 6 entities, and
		// expecting 6 rather than 8 shows that entities 1 and 2, which held both labels, are not
		// left with a duplicate row.
		entityLabelDao.mergeEntityLabels(targetLabel.getId(), sourceLabel.getId());
		
		assertNull(entityLabelDao.findLabelById(sourceLabel.getId()));

		assertEquals(0, entityLabelDao.findEntititesByLabel(sourceLabel.getId()).size());
		assertEquals(6, entityLabelDao.findEntititesByLabel(targetLabel.getId()).size());
	}

	/**
	 * Test for various finder methods.
	 */
	public void testFinders() {
		List<LabelDto> entityLabels = new ArrayList<LabelDto>();
		for (int i = 0; i < 5; i++) {
			LabelDto label = TestObjectFactory.createLabel();
			prepareDummy(label);
			garbage.add(label);

			entityLabels.add(label);
		}

		Integer entityTypeId = new Integer(1);
		Integer entityId = new Integer(2);

		// All five labels are assigned under the first label's creator.
		UserDto user = entityLabels.get(0).getCreatedBy();
		
		entityLabelDao.setEntityLabels(user, entityTypeId, entityId, entityLabels);

		LabelDto label = entityLabels.get(0);
		
		assertEquals(label.getId(), entityLabelDao.findLabelById(label.getId()).getId());
		for (LabelDto label2 : entityLabels) {
			if (!label2.getPrivateLabel()) {
				assertEquals(label2.getId(), entityLabelDao.findPublicLabelByCaseInsensitiveName(label2.getName()).getId());
				// StringUtils.capitalize changes the first letter's case, so a match here shows
				// the name lookup ignores case; private lookups also need the creator's id.
				assertEquals(label2.getId(), entityLabelDao.findPublicLabelByCaseInsensitiveName(StringUtils.capitalize(label2.getName())).getId());
			} else {
				assertEquals(label2.getId(), entityLabelDao.findPrivateLabelByCaseInsensitiveName(label2.getName(), label2.getCreatedBy().getId()).getId());
				assertEquals(label2.getId(), entityLabelDao.findPrivateLabelByCaseInsensitiveName(StringUtils.capitalize(label2.getName()), label2.getCreatedBy().getId()).getId());
			}
		}

		List<LabelDto> mostRecentLabels = entityLabelDao.findMostRecentLabelsByUser(user);
		assertTrue(mostRecentLabels.size() > 0);
		List<LabelDto> mostRecentLabelsExcluding = entityLabelDao.findMostRecentLabelsByUserExcluding(user, entityTypeId, entityId);
		// Excluding the labels already on (1, 2) is expected to return at most as many labels as
		// the unrestricted query.
		assertTrue(mostRecentLabelsExcluding.size() <= mostRecentLabels.size());
		
		List<LabelDto> mostPopularLabels = entityLabelDao.findMostPopularLabelsByUser(user);
		assertTrue(mostPopularLabels.size() > 0);
		List<LabelDto> mostPopularLabelsExcluding = entityLabelDao.findMostPopularLabelsByUserExcluding(user, entityTypeId, entityId);
		assertTrue(mostPopularLabelsExcluding.size() <= mostPopularLabels.size());
		
		List<LabelDto> publicLabels = entityLabelDao.findAllPublicLabels();
		int numberOfPublicLabels = 0;
		for (LabelDto lbl : entityLabels) {
			// Boolean.TRUE.equals treats a null privacy flag as public; the count must equal the
			// DAO's public total, which works only because onSetUp removed earlier labels.
			if (!Boolean.TRUE.equals(lbl.getPrivateLabel())) {
				++numberOfPublicLabels;
			}
		}
		assertEquals(numberOfPublicLabels, publicLabels.size());
		for (LabelDto publicLabel : publicLabels) {
			assertFalse(publicLabel.getPrivateLabel());
		}
		
		List<LabelDto> privateLabels = entityLabelDao.findPrivateLabelsByUser(user);
		int numberOfPrivateLabels = 0;
		for (LabelDto lbl : entityLabels) {
			if (Boolean.TRUE.equals(lbl.getPrivateLabel())) {
				++numberOfPrivateLabels;
			}
		}
		assertEquals(numberOfPrivateLabels, privateLabels.size());
		for (LabelDto privateLabel : privateLabels) {
			assertTrue(privateLabel.getPrivateLabel());
			// Each private label returned for a user must have been created by that user.
			assertEquals(user.getId(), privateLabel.getCreatedBy().getId());
		}

		// createSingleItemList wraps the one entity id for the id-list finder; at least 5 rows are
		// expected, since only this test's five labels are on (1, 2).
		List<EntityLabelDto> labels = entityLabelDao.findEntityLabelsByEntity(entityTypeId, PersistenceUtils.createSingleItemList(entityId));
		assertTrue(labels.size() >= 5);
		for (EntityLabelDto entityLabel : labels) {
			assertEquals(entityTypeId, entityLabel.getEntityTypeId());
			assertEquals(entityId,     entityLabel.getEntityId());
		}
		
		labels = entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);

		for (EntityLabelDto entityLabel : labels) {
			assertEquals(entityTypeId, entityLabel.getEntityTypeId());
			assertEquals(entityId,     entityLabel.getEntityId());

			assertTrue(!label.getPrivateLabel() || label.getCreatedBy().getId().equals(user.getId()));
		}
		
		// In this test each label is assigned to (1, 2) only, so the label is expected to map to
		// exactly one entity row.
		List<EntityLabelDto> entities = entityLabelDao.findEntititesByLabel(labels.get(0).getLabel().getId());
		assertEquals(1, entities.size());
		
		for (EntityLabelDto entityLabel : labels) {
			assertEquals(entityTypeId, entityLabel.getEntityTypeId());
			assertEquals(entityId,     entityLabel.getEntityId());
		}
		
		List<LabelDto> allLabels = entityLabelDao.findAll();
		assertFalse(allLabels.isEmpty());
		
		// Deleting the full findAll list is expected to leave no labels at all.
		entityLabelDao.deleteLabel(allLabels);
		allLabels = entityLabelDao.findAll();
		assertTrue(allLabels.isEmpty());
	}

	/**
	 * Tests label assignment operations.
	 */
	public void testAssignments() {
		List<LabelDto> entityLabels = new ArrayList<LabelDto>();
		for (int i = 0; i < 5; i++) {
			LabelDto label = TestObjectFactory.createLabel();
			prepareDummy(label);
			garbage.add(label);

			entityLabels.add(label);
		}

		// Assign labels
		Integer entityTypeId = new Integer(RandomUtils.nextInt() % 100);
		Integer entityId = new Integer(RandomUtils.nextInt() % 100);

		UserDto user = entityLabels.get(0).getCreatedBy();
		entityLabelDao.setEntityLabels(user, entityTypeId, entityId, entityLabels);
		List<EntityLabelDto> entityLabels2 = entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		assertEquals(entityLabels.size(), entityLabels2.size());

		// Remove all assignments
		entityLabelDao.deleteEntityLabelsByEntityTypeIdAndEntityId(entityTypeId, entityId);
		assertTrue(entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId).isEmpty());
	}
	
	/**
	 * Tests findEntityLabelsByEntity with a large input parameter.
	 */
	public void testFindEntityLabelsByEntityInClauseLimit() {
		// There are no assertions here; the test passes if the DAO accepts the large id list from
		// getLargeIdList without throwing.
		entityLabelDao.findEntityLabelsByEntity(new Integer(1), TestObjectFactory.getLargeIdList());
	}
	
	/**
	 * Test indexing.
	 */
	@SuppressWarnings("unchecked")
	public void testIndexing() {
		// pre-test cleanup, removing all public and private labels
		{
			{
				// The labels found with false are marked indexed, after which a lookup with true
				// is expected to find nothing.
				List<LabelDto> labels = entityLabelDao.findNotIndexed(false);
				entityLabelDao.setIndexed(labels, true);
	
				labels = entityLabelDao.findNotIndexed(true);
				assertTrue(labels.isEmpty());
			}
	
			List<LabelDto> labels = entityLabelDao.findAllPublicLabels();
			// Private labels are only reachable per user, so every user's private labels are
			// collected along with the public ones before each label is deleted by id.
			for (UserDto u : this.userDao.findAll()) {
				labels.addAll(this.entityLabelDao.findPrivateLabelsByUser(u));
			}
	
			CollectionUtils.forAllDo(labels, new Closure() {
				@Override
				public void execute(Object arg0) {
					entityLabelDao.deleteLabel(((LabelDto)arg0).getId());
				}
			});
		}
		
		{
			List<LabelDto> labels = new ArrayList<LabelDto>();
			
			UserDto user = TestObjectFactory.createUser();
			userDao.create(user);
			garbage.add(user);
			
			for (int i = 0; i < 5; i++) {
				LabelDto label = TestObjectFactory.createLabel();
				// The five labels share the newly stored user as creator and are stored only
				// through setEntityLabels below.
				label.setCreatedBy(user);
				garbage.add(label);
	
				labels.add(label);
			}
	
			Integer entityTypeId = new Integer(1);
			Integer entityId = new Integer(2);
	
			entityLabelDao.setEntityLabels(user, entityTypeId, entityId, labels);
	
			labels = entityLabelDao.findAllPublicLabels();
			labels.addAll(entityLabelDao.findPrivateLabelsByUser(user));
			
			// Every label returned after assignment is expected to start out not indexed.
			CollectionUtils.forAllDo(labels, new Closure() {
				public void execute(Object arg0) {
					Assert.assertFalse(((LabelDto)arg0).isIndexed());
				}
			});
			
			// setIndexed is given a shuffled list of ids here, while the cleanup above passed
			// LabelDto objects.
			List ids = TestObjectFactory.shuffleIdSet(labels);
			entityLabelDao.setIndexed(ids, true);
			
			labels = entityLabelDao.findNotIndexed(true);
			assertEquals(0, labels.size());
			
			labels = entityLabelDao.findNotIndexed(false);
			assertFalse(labels.isEmpty());
			
			// setAllUnIndexed resets the flag, so a lookup with true becomes non-empty again.
			entityLabelDao.setAllUnIndexed();
			labels = entityLabelDao.findNotIndexed(true);
			assertFalse(labels.isEmpty());
		}
	}

	/**
	 * Tests the LabelDto.equals() method.
	 */
	public void testLabelDtoEquals() {
		LabelDto label1 = new LabelDto();
		// These checks pin down LabelDto.equals: two labels with no id and no name are unequal,
		// and with no ids they are equal only when their names match.
		assertFalse(label1.equals(null));
		
		LabelDto label2 = new LabelDto();
		assertFalse(label1.equals(label2));
		assertFalse(label2.equals(label1));

		label2.setName(TestObjectFactory.getRandomString());
		assertFalse(label1.equals(label2));
		assertFalse(label2.equals(label1));
		
		label1.setName(null);
		label2.setName(TestObjectFactory.getRandomString());
		assertFalse(label1.equals(label2));
		assertFalse(label2.equals(label1));
		
		label1.setName(TestObjectFactory.getRandomString());
		label2.setName(TestObjectFactory.getRandomString());
		assertFalse(label1.equals(label2));
		assertFalse(label2.equals(label1));
		
		label2.setName(label1.getName());
		assertTrue(label1.equals(label2));
		assertTrue(label2.equals(label1));
		
		// An id on only one side breaks equality even when the names are the same.
		label1.setId(new Integer(TestObjectFactory.nextRandomInt()));
		assertFalse(label1.equals(label2));
		assertFalse(label2.equals(label1));
		
		label1.setName(null);
		label2.setName(null);
		label1.setId(new Integer(TestObjectFactory.nextRandomInt()));
		label2.setId(new Integer(TestObjectFactory.nextRandomInt()));
		assertFalse(label1.equals(label2));
		assertFalse(label2.equals(label1));

		// When both ids are set and equal, the labels are equal even though their names differ, so
		// the id decides over the name.
		label1.setName(TestObjectFactory.getRandomString());
		label2.setName(TestObjectFactory.getRandomString());
		label1.setId(new Integer(TestObjectFactory.nextRandomInt()));
		label2.setId(label1.getId());
		assertTrue(label1.equals(label2));
		assertTrue(label2.equals(label1));
	}

	/**
	 * Creates dependent entities.
	 */
	protected void prepareDummy(LabelDto label) {
		// The creator goes into garbage along with the label, so both are tracked for cleanup.
		userDao.create(label.getCreatedBy());
		garbage.add(label.getCreatedBy());
	}
}
