/*
 * Runs the group DAO through one create, read, update and delete sequence against the project
 * fixture from AbstractProjectPersistenceTests. Each step reuses ids and objects from the steps
 * before it, so the order must be kept.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

public class GroupDaoTests extends AbstractProjectPersistenceTests {

	public void testCrud() {
		assertNotNull( this.groupDao.findAll() );
		// test account group
		GroupDto accountGroup = this.groupDao.findById( new Integer(1) );
		assertNotNull( accountGroup );
		// crud
		GroupDto newGroup = TestObjectFactory.createGroup();
		// The new group gets type 3 and the fixture project id; create is expected to assign a
		// positive id to this same object.
		newGroup.setTypeId( new Integer(3) );
		newGroup.setProjectId( getProject().getId() );
		// create
		this.groupDao.create( newGroup );
		assertNotNull( newGroup.getId() );
		assertTrue( newGroup.getId().intValue() > 0 );
		// grabIds reduces the project's groups to their ids so the new id can be checked with
		// contains.
		List allIds = PersistenceUtils.grabIds( this.groupDao.findAllByProjectId( getProject().getId() ) );
		assertTrue( allIds.contains(newGroup.getId()) );
		// retrieve
		GroupDto group = this.groupDao.findById( newGroup.getId() );
		assertNotNull( group );
		// The finder must return a separate instance that is still equal, and assertBeanEquals
		// compares the "name" property.
		assertNotSame( newGroup, group);
		assertEquals( newGroup, group);
		assertBeanEquals( newGroup, group, "name" );
		// From here on, group is the fixture's project group, not newGroup, so the later update
		// and delete act on the project group.
		group = this.groupDao.findByProjectId( getProject().getId() );
		assertNotNull( group );
		assertEquals( getProjectGroup(), group );
		List result = this.groupDao.findAllByProjectId( this.getProject().getId() );
		assertNotNull( result );
		assertFalse( result.isEmpty() );
		// find by type and object
		GroupDto projectGroup = this.groupDao.findByTypeAndObjectId( new Integer(2), getProject().getId() );
		assertNotNull( projectGroup );
		assertEquals( group, projectGroup );
		// no entity found
		assertNull( this.groupDao.findById((Integer) null) );
		assertNull( this.groupDao.findById( new Integer(0) ) );
		assertNull( this.groupDao.findByTypeAndObjectId( new Integer(2), new Integer(9999) ) );
		assertNull( this.groupDao.findById( new Integer(99999) ) );
		// update
		projectGroup.setName("new description");
		this.groupDao.update( projectGroup );
		GroupDto updatedGrp = this.groupDao.findById( projectGroup.getId() );
		assertNotNull( updatedGrp );
		assertNotSame( projectGroup, updatedGrp);
		assertEquals( projectGroup.getName(), updatedGrp.getName() );
		group = this.groupDao.findById( projectGroup.getId() );
		assertNotNull( group );
		assertEquals( projectGroup.getName(), group.getName() );
		// remove
		this.groupDao.delete( group.getId() );
		group = this.groupDao.findById( group.getId() );
		assertNull( group );
	}
}
