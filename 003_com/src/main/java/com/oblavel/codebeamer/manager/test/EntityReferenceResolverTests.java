/*
 * Checks that EntityReferenceResolver turns an entity type id and an entity id into the referenced
 * DTO. The first test uses a prepopulated project. The second temporarily puts a jMock RoleDao
 * into the shared EntityResolver singleton for type id 13 and puts the previous DAO back in a
 * finally block, so later tests still see the original registration.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.test.AbstractJMockTestCase;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;

import org.jmock.Expectations;
import org.jmock.Mockery;

/**
 * Tests for EntityReferenceResolver
 */
public class EntityReferenceResolverTests extends AbstractPrepopulatedDataTests {

	private EntityReferenceResolver entityReferenceResolver;

	/**
	 * The resolver is injected through this overridden setter before the tests run.
	 */
	@Override
	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	/**
	 * A very simple test for project references
	 */
	public void testBasicResolution() {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();

		EntityLabelDto entityLabel = new EntityLabelDto();
		entityLabel.setEntityTypeId(new Integer(2));
		entityLabel.setEntityId(project.getId());

		ReferableDto dto = entityReferenceResolver.resolve(user, entityLabel);

		assertNotNull(dto);
		assertTrue(dto instanceof ProjectDto);
		assertEquals(project.getId(), ((ProjectDto)dto).getId());
	}

	/**
	 * Role resolve should not return null
	 */
	public void testRoleResolve() throws Exception {
		// The mocked DAO returns this same instance, so the assertEquals below compares it against
		// the object the DAO handed back.
		final RoleDto role33 = new RoleDto(new Integer(33));

		final UserDto user = null;

		final Mockery mockery = AbstractJMockTestCase.createMockery();

		final EntityResolver resolver = EntityResolver.getInstance();
		final RoleDao roleDaoMocked = mockery.mock(RoleDao.class);

		mockery.checking(new Expectations() {{
			// Expects at least one findById call with a null user and id 33; calls with any other
			// arguments make the mockery fail.
			atLeast(1).of(roleDaoMocked).findById(with(equal(user)), with(equal(role33.getId())));
			will(returnValue(role33));
		}});

		// Saves the DAO registered for type id 13 so the finally block can restore it even if an
		// assertion fails.
		ReferableDao oldRoleDao = resolver.getReferableDao(13);
		try {
			resolver.setReferableDao(13, roleDaoMocked);
			ReferableDto resolved = entityReferenceResolver.resolve(null, Integer.valueOf(13), role33.getId());
			assertEquals(role33, resolved);
			// Fails if the expected findById call never happened.
			mockery.assertIsSatisfied();

		} finally {
			resolver.setReferableDao(13, oldRoleDao);
		}
	}
}
