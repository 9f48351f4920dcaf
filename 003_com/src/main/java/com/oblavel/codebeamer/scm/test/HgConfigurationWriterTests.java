/*
 * Checks that HgConfigurationWriter writes a Mercurial config file with the expected sections,
 * project id and access keys, and that HgWebConfigurationWriter writes a collections file. Each
 * test writes to a temporary file made in onSetUp, reads it back as one string and asserts on
 * substrings, so the order and position of lines are not checked. onTearDown removes the file and
 * any project a test created before handing over to the superclass teardown.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.scm.HgConfigurationWriter;
import com.oblavel.codebeamer.scm.HgWebConfigurationWriter;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tests for the com.oblavel.codebeamer.scm.HgConfigurationWriter class
 */
public class HgConfigurationWriterTests extends AbstractProjectPersistenceTests {

	/**
	 * The mercurial config file to test with
	 */
	private File tempHgrc;
	/**
	 * The project to delete after the test
	 */
	private ProjectDto project = null;

	/**
	 * The superclass setup runs first so that getProject(), getProjectAdmin() and the DAOs are
	 * ready for the tests.
	 */
	@Override
	protected void onSetUp() throws Exception
	{
		super.onSetUp();

		// createTempFile makes a new empty file for each test, so no test reads a config left
		// behind by another.
		tempHgrc = File.createTempFile("cbhgrc", "tmp");
	}

	@Override
	protected void onTearDown() throws Exception
	{
		// Deleted quietly so a failed delete does not hide the test result.
		if (tempHgrc != null && tempHgrc.exists())
			FileUtils.deleteQuietly(tempHgrc);
		// JUnit 3 makes a new instance for each test method, so this field is set only in the run
		// of testWriteModified that created a project.
		if (project != null)
			projectDao.delete(project.getId());

		super.onTearDown();
	}

	/**
	 * Test writing the configuration without change
	 */
	public void testWriteDefault() throws Exception {
		HgConfigurationWriter writer = new HgConfigurationWriter(tempHgrc, getProject().getId());
		writer.write();

		assertTrue(tempHgrc.exists());

		String content = Common.readFileToString(tempHgrc);
		assertTrue(StringUtils.contains(content, "[extensions]"));
		assertTrue(StringUtils.contains(content, "[hooks]"));
		assertTrue(StringUtils.contains(content, "[codebeamer]"));
		// intValue() makes the expected text a plain number, e.g. project id 42 gives "projectid =
		// 42".
		assertTrue(StringUtils.contains(content, "projectid = " + getProject().getId().intValue()));
		assertTrue(StringUtils.contains(content, "cburl = "));
		// With default settings push is allowed to the project admin by name and read to everyone,
		// and neither deny key is written.
		assertTrue(StringUtils.contains(content, "allow_push = " + getProjectAdmin().getName()));
		assertFalse(StringUtils.contains(content, "deny_push = "));
		assertTrue(StringUtils.contains(content, "allow_read = *"));
		assertFalse(StringUtils.contains(content, "deny_read = "));
	}

	/**
	 * Test writing the configuration after some change
	 */
	public void testWriteModified() throws Exception {
		HgConfigurationWriter writer = new HgConfigurationWriter(tempHgrc, getProject().getId());
		writer.write();

		assertTrue(tempHgrc.exists());

		String content = Common.readFileToString(tempHgrc);
		assertTrue(StringUtils.contains(content, "[extensions]"));
		assertTrue(StringUtils.contains(content, "[hooks]"));
		assertTrue(StringUtils.contains(content, "[codebeamer]"));
		assertTrue(StringUtils.contains(content, "projectid = " + getProject().getId().intValue()));
		assertTrue(StringUtils.contains(content, "cburl = "));
		assertTrue(StringUtils.contains(content, "allow_push = " + getProjectAdmin().getName()));
		assertFalse(StringUtils.contains(content, "deny_push = "));
		assertTrue(StringUtils.contains(content, "allow_read = *"));
		assertFalse(StringUtils.contains(content, "deny_read = "));

		// Setting deny values in the "web" section leaves the existing allow values in place, as
		// the assertions after the next write check.
		writer.setItemValue("web", "deny_read", "*");
		writer.setItemValue("web", "deny_push", "*");
		writer.write();

		content = Common.readFileToString(tempHgrc);
		assertTrue(StringUtils.contains(content, "allow_push = " + getProjectAdmin().getName()));
		assertTrue(StringUtils.contains(content, "deny_push = *"));
		assertTrue(StringUtils.contains(content, "allow_read = *"));
		assertTrue(StringUtils.contains(content, "deny_read = *"));

		// Create a project
		project = TestObjectFactory.createProject();
		project.setCreatedBy(getProjectAdmin());
		projectDao.create(project);

		// With hg serve start turned off and a newly created project, the rewritten file holds
		// only the deny keys: the allow keys written for the first project are gone.
		Config.setStartHgServe(false);
		// The same writer is reused with a new id, so the deny values set above through
		// setItemValue carry over into this write.
		writer.setProjectId(project.getId());
		writer.write();
		content = Common.readFileToString(tempHgrc);
		assertTrue(StringUtils.contains(content, "[extensions]"));
		assertTrue(StringUtils.contains(content, "[hooks]"));
		assertTrue(StringUtils.contains(content, "[codebeamer]"));
		assertTrue(StringUtils.contains(content, "projectid = " + project.getId().intValue()));
		assertTrue(StringUtils.contains(content, "cburl = "));
		assertTrue(StringUtils.contains(content, "deny_push = *"));
		assertFalse(StringUtils.contains(content, "allow_push = "));
		assertTrue(StringUtils.contains(content, "deny_read = *"));
		assertFalse(StringUtils.contains(content, "allow_read = "));
	}

	/**
	 * Test writing the configuration for the web tool
	 */
	public void testWriteWebDefault() throws Exception {
		// The web writer takes only the target file and no project id; its output is expected to
		// map "hg" to "hg/" under a [collections] section.
		HgWebConfigurationWriter writer = new HgWebConfigurationWriter(tempHgrc);
		writer.write();

		assertTrue(tempHgrc.exists());

		String content = Common.readFileToString(tempHgrc);
		assertTrue(StringUtils.contains(content, "[collections]"));
		assertTrue(StringUtils.contains(content, "hg = hg/"));
	}

}
