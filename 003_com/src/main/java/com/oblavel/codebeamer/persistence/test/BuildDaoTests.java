/*
 * Tests the build DAO against the project and admin user supplied by
 * AbstractProjectPersistenceTests, covering create, read, update and delete, the finders, the
 * indexed flag, build statistics and long id lists. Every test makes a build with
 * TestObjectFactory and passes it through prepareDummy before create, so the build carries the
 * inherited project and creator.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Testing the BuildDAO
 */
public class BuildDaoTests extends AbstractProjectPersistenceTests {

	public void testCrud() {
		BuildDto build = TestObjectFactory.createBuild();
		prepareDummy(build);

		buildDao.create(build);
		assertNotNull(build.getId());
		// create is expected to write a positive generated id back into the same dto.
		assertTrue(build.getId() > 0);

		BuildDto foundBuild = buildDao.findById(build.getId());
		assertNotNull(build.getId());
		assertEquals(foundBuild.getName(), build.getName());

		build.setName("My Updated Build");
		build.setBuildFileName("maven.xml");
		buildDao.update(build);
		foundBuild = buildDao.findById(build.getId());
		// The comparison skips the "project" property and checks every other bean property after
		// the reload.
		assertBeanEquals(build, foundBuild, "project");

		// do deletes
		buildDao.delete(build.getId());
		assertNull(buildDao.findById(build.getId()));

		// sequence should return an incremented value
		BuildDto secondIssue = TestObjectFactory.createBuild();
		prepareDummy(secondIssue);
		buildDao.create(secondIssue);
		// Assumes ids step by exactly one with no other insert between the two creates, e.g. a
		// deleted id 41 is followed by 42.
		assertEquals(build.getId().intValue() + 1, secondIssue.getId().intValue());
		buildDao.delete(secondIssue.getId());
		assertNull(buildDao.findById(secondIssue.getId()));
	}

	public void testFinders() {
		List<BuildDto> foundBuilds = buildDao.findAll();

		assertNotNull(foundBuilds);

		BuildDto build = TestObjectFactory.createBuild();
		prepareDummy(build);
		buildDao.create(build);
		assertNotNull(build.getId());
		assertTrue(build.getId() > 0);

		List<BuildDto> foundBuilds2 = buildDao.findAll();
		// Expects exactly one more row than before, so no other build may be inserted while this
		// test runs.
		assertEquals(foundBuilds.size() + 1, foundBuilds2.size());
		foundBuilds = foundBuilds2;

		BuildDto foundBuild = buildDao.findById(foundBuilds.get(0).getId());
		assertEquals(foundBuild.getId(), foundBuilds.get(0).getId());

		// The cast picks the single-id overload over the list overload, and a null id is expected
		// to give null rather than an error.
		foundBuild = buildDao.findById(null, (Integer) null);
		assertNull(foundBuild);

		foundBuild = buildDao.findById(null, new Integer(-1));
		assertNull(foundBuild);

		// test that empty collections can be passed
		foundBuilds = buildDao.findById(null, (List<Integer>) null);
		assertNotNull(foundBuilds);
		assertEquals(0, foundBuilds.size());

		foundBuilds = buildDao.findById(null, new ArrayList<Integer>());
		assertNotNull(foundBuilds);
		assertEquals(0, foundBuilds.size());

		foundBuilds = buildDao.findAllPeriodicalOrPostCommit();
		assertNotNull(foundBuilds);

		List<Integer> buildIds = new ArrayList<Integer>();
		buildIds.add(build.getId());
		foundBuilds = buildDao.findPeriodicalOrCommitRelatedByIds(buildIds);
		assertNotNull(foundBuilds);

		// Only checks that the call completes; its result is not asserted.
		buildDao.findPostCommitByProjectId(getProject().getId());
	}

	public void testIndexing() {

		// clears the results
		List<BuildDto> buildArtifacts = buildDao.findNotIndexed(false);
		// Marks every build that is not yet indexed, so the one created below is the only build
		// left unindexed.
		buildDao.setIndexed(buildArtifacts, true);

		BuildDto build = TestObjectFactory.createBuild();
		prepareDummy(build);
		buildDao.create(build);

		buildArtifacts = buildDao.findNotIndexed(false);
		// With false the list is expected to be non-empty, and it stays so below even after
		// everything is marked indexed.
		assertFalse(buildArtifacts.isEmpty());

		// With true only the single new build is expected, which works only because of the reset
		// above.
		buildArtifacts = buildDao.findNotIndexed(true);
		assertEquals(1, buildArtifacts.size());
		buildDao.setIndexed(buildArtifacts, true);

		buildArtifacts = buildDao.findNotIndexed(false);
		assertFalse(buildArtifacts.isEmpty());

		buildArtifacts = buildDao.findNotIndexed(true);
		assertEquals(0, buildArtifacts.size());

		// After this reset, the true query must return builds again.
		buildDao.setAllUnIndexed();

		buildArtifacts = buildDao.findNotIndexed(true);
		assertFalse(buildArtifacts.isEmpty());
	}

	public void testFindBuildStats() {
		BuildDto build = TestObjectFactory.createBuild();
		prepareDummy(build);
		buildDao.create(build);

		BuildStatsDto foundStats = BuildDaoImpl.getInstance().findStatsByBuildId(build.getId());
		assertNotNull(foundStats);
		assertEquals(build.getProject().getId(), foundStats.getProject().getId());
		// A fresh build with no logs counts as 1 build, with 0 successful and 0 failed.
		assertEquals(1, foundStats.getBuilds().intValue());
		assertEquals(0, foundStats.getSuccessful().intValue());
		assertEquals(0, foundStats.getFailed().intValue());

		foundStats = BuildDaoImpl.getInstance().findStatsByProjectId(build.getProject().getId(), null);
		assertNotNull(foundStats);
		assertEquals(build.getProject().getId(), foundStats.getProject().getId());
		// Other builds of the same project may exist, so only a lower bound holds.
		assertTrue(foundStats.getBuilds() >= 1);
		assertEquals(0, foundStats.getSuccessful().intValue());
		assertEquals(0, foundStats.getFailed().intValue());

		// search in the future
		foundStats = BuildDaoImpl.getInstance().findStatsByProjectId(build.getProject().getId(), PersistenceUtils.getToday(1));
		// Null is expected here rather than stats with zero counts.
		assertNull(foundStats);
	}

	public void testInClauseLimit() {
		// Only checks that a large id list goes through the finder without an error.
		buildDao.findById(null, TestObjectFactory.getLargeIdList());
	}

	public void testIndexedInClauseLimit() {
		buildDao.setIndexed(TestObjectFactory.getLargeIdList(), true);
	}

	protected void prepareDummy(BuildDto dto) {
		dto.setProject(getProject());
		dto.setCreatedBy(getProjectAdmin());
	}

}
