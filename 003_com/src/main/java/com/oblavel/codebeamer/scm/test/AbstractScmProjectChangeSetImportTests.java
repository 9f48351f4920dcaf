/*
 * Tests how change-log entries from the project's repository become stored change-set records. One
 * test walks the log with a handler that turns each entry into a change-set DTO with revision,
 * date, author, task links taken from the message, and changed files split into directory and file
 * name. The handler saves each DTO and re-reads it when it has task links. The test then checks
 * that the German sample text appeared, that stored and seen counts match, and that tasks and
 * files were recorded. The other test runs the same scan through the project manager and checks
 * the stored counts.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * ScmProjectChangeSetImport test
 */
public abstract class AbstractScmProjectChangeSetImportTests extends AbstractScmProjectWithLocalRepositoryTests {
	private final static Logger logger = Logger.getLogger(AbstractScmProjectChangeSetImportTests.class);

	/**
	 * This is a field because the anonymous handler cannot assign to a local variable of
	 * testImport.
	 */
	private boolean foundGermanText = false;
	private String germanText = TestObjectFactory.createGermanCharacters();

	/**
	 * Subclasses supply the action stored for a changed file that reports a null or empty action.
	 */
	protected abstract String getUnknownAction();

	public void testImport() throws Exception {
		ScmProvider scmProvider = scmManager.getProviderByRepository(getRepository());

		// clean slate
		this.scmChangeSetDao.deleteByProjectId(getProject().getId());

		// implement change-log handler
		final List<Integer> commitedTrackerItems = new ArrayList<Integer>();
		// Collects every entry the handler sees, so their number can be compared with the stored
		// rows; commitedTrackerItems gathers the task ids found across all messages.
		final List<ScmChangeSet> list = new ArrayList<ScmChangeSet>();
		ScmChangeLogHandler handler = new ScmChangeLogHandler() {
			@Override
			public void finished() {
			}

			@Override
			public void handleLogEntry(ScmChangeSet changeSet) {
				list.add(changeSet);

				// implement change-log persistor
				ScmChangeSetDto changeSetDto = new ScmChangeSetDto();
				changeSetDto.setProject(AbstractProjectPersistenceTests.getProject());
				changeSetDto.setRevision(changeSet.getRevision());
				changeSetDto.setSubmittedAt(changeSet.getDate());
				changeSetDto.setSubmitterName(changeSet.getAuthor());
				// The author is stored both as plain text and as a looked-up user, so the name is
				// kept even if no user matches.
				changeSetDto.setSubmitter(userDao.findByName(changeSet.getAuthor()));
				String originalMessage = changeSet.getMessage();

				logger.info("Original message <" + originalMessage + ">");

				//Test if we find the text we have put in that has special characters:

				if(originalMessage != null) {
					if(originalMessage.indexOf(germanText) != -1) {
						foundGermanText = true;
					}
				}

				List<Integer> taskIds = new ArrayList<Integer>(2);
				// The returned string becomes the stored description, and the ids placed in
				// taskIds link the change set to tracker items.
				changeSetDto.setDescription(ScmUtils.extractTaskIdsFromMessage(originalMessage, taskIds));
				commitedTrackerItems.addAll(taskIds);
				if (!taskIds.isEmpty()) {
					List<TrackerItemDto> trackerItems = trackerItemDao.findById(null, taskIds);
					// The tracker items are kept in a TreeSet, which orders them by their natural
					// ordering.
					changeSetDto.setTrackerItems(new TreeSet<TrackerItemDto>(trackerItems));
				}

				// change-set files
				Collection<ScmChangeFile> changedFiles = changeSet.getChangedFiles();

				if (changedFiles != null) {
					Set<ScmChangeFileDto> changeFiles = new TreeSet<ScmChangeFileDto>();
					for (ScmChangeFile changeFile: changedFiles) {
						Assert.assertTrue(StringUtils.isNotBlank(changeFile.getPath()));
						ScmChangeFileDto changeFileDto = new ScmChangeFileDto();
						changeFiles.add(changeFileDto);

						// A null or empty action from the provider is replaced by the subclass's
						// value.
						changeFileDto.setAction(StringUtils.defaultIfEmpty(changeFile.getAction(), getUnknownAction()));
						changeFileDto.setNewRevision(changeFile.getNewRevision());
						changeFileDto.setCopyPath(changeFile.getCopyPath());
						changeFileDto.setCopyRevision(changeFile.getCopyRevision());

						String path = changeFile.getPath();
						if (path != null) {
							// The path is split at its last slash: trunk/src/A.java gives
							// directory trunk/src and file A.java, while readme.txt gives a null
							// directory and file readme.txt.
							int off = path.lastIndexOf('/');
							// root directory check-in has no slashes
							if (off == -1) {
								changeFileDto.setDirName(null);
								changeFileDto.setFileName(path);
							}
							else {
								changeFileDto.setDirName(path.substring(0, off));
								changeFileDto.setFileName(path.substring(off + 1));
							}
						}
						// A path ending in a slash would leave a blank file name and fail here.
						Assert.assertTrue(StringUtils.isNotBlank(changeFileDto.getFileName()));
					}
					changeSetDto.setChangeFiles(changeFiles);
				}
				scmChangeSetDao.create(changeSetDto);
				Assert.assertNotNull(changeSetDto.getId());

				// Only change sets with task links are re-read, to check that every linked tracker
				// item was saved with them.
				if (!taskIds.isEmpty()) {
					// check that the newly saved change-set has all the data we want
					ScmChangeSetDto newScmChangeSet = (ScmChangeSetDto) scmChangeSetDao.findById(changeSetDto.getId());
					Assert.assertEquals(changeSetDto.getId(), newScmChangeSet.getId());
					Set<TrackerItemDto> trackerItems = newScmChangeSet.getTrackerItems();
					Assert.assertEquals(taskIds.size(), trackerItems.size());
				}
			}
		};

		// fetch change-log
		ScmFileSet fileSet = new ScmFileSet(getCheckoutDirectory());
		// The checks below assume every entry has passed through the handler by the time this call
		// returns.
		scmProvider.getChangeLog(getRepository(), fileSet, true, null, null, null, handler);

		//Verify we have found our German text.
		assertTrue(foundGermanText);

		// check change-sets
		List<ScmChangeSetDto> entries = scmChangeSetDao.findByQuery(null, getProject().getId(), null,
				null, null, null, 0, -1);
		// Each entry delivered must have produced exactly one stored change set for the project.
		Assert.assertEquals(list.size(), entries.size());
		// At least one commit message must reference a task.
		Assert.assertFalse(commitedTrackerItems.isEmpty());

		// check change-set files
		int changedFiles = 0;
		// Totals the changed files over all stored change sets; a change set with no file set adds
		// nothing.
		for (ScmChangeSetDto changeSet: entries) {
			Set<ScmChangeFileDto> changeFiles = changeSet.getChangeFiles();
			if (changeFiles != null) {
				changedFiles += changeFiles.size();
			}
		}

		assertTrue(changedFiles != 0);
	}

	public void testImportViaProjectManager() throws Exception {
		// Prefixed to assertion failures so a failing count shows which project it belongs to.
		final String projectMessage = "Project: " + getProject().getId();

		// clean slate
		this.scmChangeSetDao.deleteByProjectId(getProject().getId());

		Integer count = this.scmChangeSetDao.findChangeSetCountByProject(getProject().getId());
		// After the delete, the project must have no change sets, so the count after the scan
		// comes only from the scan.
		assertEquals(projectMessage, 0, count.intValue());

		// SCM import via project
		this.scmProjectManager.scanChangeLog(getProject().getId());

		count = this.scmChangeSetDao.findChangeSetCountByProject(getProject().getId());
		// The manager-driven scan must store at least one change set.
		assertTrue(projectMessage, count.intValue() > 0);

		// clean slate
		this.scmChangeSetDao.deleteByProjectId(getProject().getId());

		count = this.scmChangeSetDao.findChangeSetCountByProject(getProject().getId());
		// Deleting again must bring the count back to zero, leaving the project as this test found
		// it after its first delete.
		assertEquals(projectMessage, 0, count.intValue());
	}
}
