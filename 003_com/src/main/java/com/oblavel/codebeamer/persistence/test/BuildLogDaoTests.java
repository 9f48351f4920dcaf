/*
 * Tests the build log DAO: create, read, update and delete, the list finders, and deletion by a
 * long id list. The base class here gives no project, so prepareDummy persists the log's user,
 * project and build itself when the build is new, and each test deletes that project and user at
 * its end. List finders are expected to return logs with stdout and stderr left null, while
 * findById loads both.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Testing the BuildLogDao
 */
public class BuildLogDaoTests extends AbstractPersistenceTests {

	public void testCrud() {
		BuildLogDto buildLog = TestObjectFactory.createBuildLog();
		prepareDummy(buildLog);

		BuildDto foundBuild = buildDao.findById(buildLog.getBuild().getId());
		assertEquals(buildLog.getBuild(), foundBuild);
		assertEquals(buildLog.getBuild().getId(), foundBuild.getId());
		// No log exists yet, so the build's last log must be null before the create below.
		assertNull(foundBuild.getLastLog());

		buildLogDao.create(buildLog);

		foundBuild = buildDao.findById(buildLog.getBuild().getId());
		assertEquals(buildLog.getBuild(), foundBuild);
		assertEquals(buildLog.getBuild().getId(), foundBuild.getId());
		// Creating a log is expected to make it the build's last log, as seen through the build
		// DAO.
		assertEquals(buildLog.getStatus(), foundBuild.getLastLog().getStatus());

		BuildLogDto foundLog = buildLogDao.findById(buildLog.getId());

		assertNotNull(buildLog.getId());
		assertEquals(foundLog.getStdOut(), buildLog.getStdOut());
		assertEquals(foundLog.getStdErr(), buildLog.getStdErr());
		assertTrue(foundLog.getStdOut().length() > 0);
		assertTrue(foundLog.getStdErr().length() > 0);

		buildLog.setStatus("It actually failed!");
		buildLog.setStdErr("No, it's not OK at all.");
		buildLogDao.update(buildLog);
		foundLog = buildLogDao.findById(buildLog.getId());
		// Compares every bean property except "build".
		assertBeanEquals(buildLog, foundLog, "build");

		// do deletes
		buildLogDao.delete(buildLog.getId());
		assertNull(buildLogDao.findById(buildLog.getId()));

		// Removes the project and the creator user that prepareDummy persisted.
		projectDao.delete(buildLog.getBuild().getProject().getId());
		userDao.delete(buildLog.getBuild().getProject().getCreatedBy());
	}

	public void testFinders() {
		List<BuildLogDto> foundLogs = buildLogDao.findAll();
		// Clears all logs first so the counts below equal exactly the ten logs created here.
		buildLogDao.delete(foundLogs);
		foundLogs = buildLogDao.findAll();
		assertEquals(0, foundLogs.size());

		BuildLogDto[] buildLogs = new BuildLogDto[10];
		for (int i = 0; i < buildLogs.length; i++) {
			buildLogs[i] = TestObjectFactory.createBuildLog();
			// Logs 1 to 9 share log 0's build, so prepareDummy persists a user, project and build
			// only for i = 0.
			if (i > 0) {
				buildLogs[i].setBuild(buildLogs[0].getBuild());
			}
			prepareDummy(buildLogs[i]);
			buildLogDao.create(buildLogs[i]);
		}

		foundLogs = buildLogDao.findAll();
		assertEquals(buildLogs.length, foundLogs.size());
		for (BuildLogDto log : foundLogs) {
			assertTrue(ArrayUtils.contains(buildLogs, log));
			// List finders leave the stream contents unloaded, unlike findById just below.
			assertNull(log.getStdErr());
			assertNull(log.getStdOut());
		}

		BuildLogDto foundLog = buildLogDao.findById(buildLogs[0].getId());
		assertEquals(foundLog.getId(), buildLogs[0].getId());
		assertTrue(foundLog.getStdErr().length() > 0);
		assertTrue(foundLog.getStdOut().length() > 0);

		foundLogs = buildLogDao.findByBuild(buildLogs[0].getBuild().getId());
		assertEquals(buildLogs.length, foundLogs.size());
		for (BuildLogDto log : foundLogs) {
			assertTrue(ArrayUtils.contains(buildLogs, log));
			assertNull(log.getStdErr());
			assertNull(log.getStdOut());
		}

		// A cutoff of 0 is expected to return all ten logs.
		foundLogs = buildLogDao.findRecentByBuild(buildLogs[0].getBuild().getId(), 0L);
		assertEquals(buildLogs.length, foundLogs.size());
		for (BuildLogDto log : foundLogs) {
			assertTrue(ArrayUtils.contains(buildLogs, log));
			assertNull(log.getStdErr());
			assertNull(log.getStdOut());
		}

		foundLogs = buildLogDao.findRecentByBuild(buildLogs[0].getBuild().getId(), -1L);
		// A cutoff of -1 is expected to return only the newest log, the last one created, index 9.
		assertEquals(1, foundLogs.size());
		assertEquals(buildLogs[buildLogs.length - 1].getId(), foundLogs.get(0).getId());

		foundLogs = buildLogDao.findRecentByBuild(buildLogs[0].getBuild().getId(),
				buildLogs[6].getStartDate().getTime());
		// From log 6's start time at least 10 - 6 = 4 logs are expected, each one of the ten
		// created here.
		assertTrue(foundLogs.size() >= (buildLogs.length - 6));
		for (BuildLogDto log : foundLogs) {
			assertTrue(ArrayUtils.contains(buildLogs, log));
		}

		foundLogs = buildLogDao.findByProjectId(buildLogs[0].getBuild().getProject().getId());
		assertEquals(buildLogs.length, foundLogs.size());
		for (BuildLogDto log : foundLogs) {
			assertTrue(ArrayUtils.contains(buildLogs, log));
			assertNull(log.getStdErr());
			assertNull(log.getStdOut());
		}

		foundLogs = buildLogDao.findRecentByProjectId(buildLogs[0].getBuild().getProject().getId());
		// The recent finder for a project is expected to return fewer than all ten logs.
		assertTrue(foundLogs.size() < buildLogs.length);
		for (BuildLogDto log : foundLogs) {
			assertTrue(ArrayUtils.contains(buildLogs, log));
			assertNull(log.getStdErr());
			assertNull(log.getStdOut());
		}

		List<BuildLogDto> uniqueLogs = buildLogDao.findRecentByProjectId(buildLogs[0].getBuild().getProject().getId(),
				true);
		// With true, exactly one log is expected, and it must equal the first entry of the recent
		// list.
		assertEquals(1, uniqueLogs.size());
		BuildLogDto uniqueLog = uniqueLogs.get(0);
		BuildLogDto recentLog = foundLogs.get(0);
		assertEquals(recentLog, uniqueLog);

		List<BuildLogDto> buildLogList = buildLogDao.findAll();
		buildLogDao.delete(buildLogList);
		buildLogList = buildLogDao.findAll();
		assertEquals(0, buildLogList.size());
		projectDao.delete(buildLogs[0].getBuild().getProject().getId());
		userDao.delete(buildLogs[0].getBuild().getProject().getCreatedBy());
	}

	public void testInClauseLimit() {
		// Only checks that deleting by a large id list completes without an error.
		buildLogDao.delete(TestObjectFactory.getLargeIdList());
	}

	protected void prepareDummy(BuildLogDto dto) {
		// Persists user, project and build in that order only when the build has no id yet, so
		// logs sharing a saved build add none.
		if (dto.getBuild().getId() == null) {
			userDao.create(dto.getBuild().getCreatedBy());
			projectDao.create(dto.getBuild().getProject());
			buildDao.create(dto.getBuild());
		}
		// The log is marked as started by the build's creator.
		dto.setStartedByUser(dto.getBuild().getCreatedBy());
	}
}
