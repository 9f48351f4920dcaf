package com.oblavel.codebeamer.scm.handler;

import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Save SCM change-set into repository.
 *
 */
public class ScmRepositoryChangeLogWriter implements ScmChangeLogHandler {
	private static final Logger logger = Logger.getLogger(ScmChangeLogHandler.class);

	private static final int CHUNK_SIZE = 100;

	private ScmRepositoryDto repository;
	private Date changesAfter;

	private Map<String, UserDto> usersByName;
	private Map<Integer, Integer> allTaskIds;

	private Set<Integer> taskIds;
	private List<ScmChangeSetDto> changeSets;

	/**
	 * Constructor.
	 * 
	 * @param repository the repository
	 * @param startFrom start the import from change sets submitted later than this date
	 */
	public ScmRepositoryChangeLogWriter(ScmRepositoryDto repository, Date startFrom) {
		this.repository = repository;

		changesAfter = startFrom;

		List<UserDto> allUsers = UserDaoImpl.getInstance().findAll();
		usersByName = new HashMap<>(allUsers.size());
		for (UserDto user : allUsers) {
			usersByName.put(user.getName(), user);
		}

		// Every task ID of the project is cached up front, each mapped to itself; checkTaskIds
		// later caches IDs that do not resolve as null values.
		List<Integer> projTaskIds = TrackerItemDaoImpl.getInstance().getAllTaskIdsInProject(repository.getProject());
		allTaskIds = new HashMap<>(projTaskIds.size());
		for (Integer id : projTaskIds) {
			allTaskIds.put(id, id);
		}

		taskIds = new HashSet<>(4);

		// Room beyond CHUNK_SIZE covers the change-sets appended to a full chunk while the flush
		// is deferred in handleLogEntry.
		changeSets = new ArrayList<>(CHUNK_SIZE + 24);
	}

	/**
	 * Removes the IDs from 'ids' that are not valid task-IDs. IDs not known yet are verified in the database,
	 * and the result of the verification is cached.
	 * 
	 * @param ids the IDs to check
	 * @return true, if 'ids' contains at least one value which we should be able to resolve into a proper task-ID
	 */
	protected boolean checkTaskIds(Set<Integer> ids) {
		// An empty set returns false without touching the cache or the database.
		boolean hasOne = false;

		if (!ids.isEmpty()) {
			for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
				Integer check = it.next();

				Integer found = allTaskIds.get(check);
				if (found == null) {
					// A null from get() means either an unknown ID or one already verified as
					// invalid; containsKey tells them apart, so each unknown ID reaches the
					// database only once.
					if (!allTaskIds.containsKey(check)) {
						// The verification result is cached even when null, so later change-sets
						// that mention the same invalid ID skip the database.
						allTaskIds.put(check, found = TrackerItemDaoImpl.getInstance().verifyTaskId(check));

						if (found != null) {
							continue;
						}
					}

					// Reached both for IDs cached as invalid and for IDs whose verification just
					// returned null.
					it.remove();
				}
			}

			hasOne = !ids.isEmpty();
		}

		return hasOne;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleLogEntry(ScmChangeSet changeSet) {
		if (StringUtils.isBlank(changeSet.getAuthor()) && StringUtils.isBlank(changeSet.getMessage())) {

			if (logger.isTraceEnabled()) {
				logger.trace("Skipping empty change-set (repo-id: " + (repository == null ? Integer.valueOf(-1) : repository.getId()) + ")");
			}
			return;
		}

		// The bound is exclusive: a commit dated exactly at changesAfter is skipped as well.
		if (changesAfter != null && changesAfter.compareTo(changeSet.getDate()) >= 0) {
			if (logger.isTraceEnabled()) {
				logger.trace("Commit " + changeSet.getDate() + " is not newer than " + changesAfter + " (repo-id: " + (repository == null ? Integer.valueOf(-1) : repository.getId()) + ")");
			}

			return;
		}

		// taskIds is reused across calls and filled by extractTaskIdsFromMessage, so earlier IDs
		// must be cleared first.
		taskIds.clear();

		ScmChangeSetDto changeSetDto = new ScmChangeSetDto();
		changeSetDto.setRepository(repository);
		changeSetDto.setRevision(changeSet.getRevision());
		changeSetDto.setSubmittedAt(changeSet.getDate());
		changeSetDto.setSubmitterName(changeSet.getAuthor());
		changeSetDto.setSubmitter(getUser(changeSet.getAuthor(), repository.getProject()));
		changeSetDto.setScmTask(changeSet.getScmTask());
		// The description is the message as returned by extractTaskIdsFromMessage, and the IDs it
		// finds are added to taskIds.
		changeSetDto.setDescription(ScmUtils.extractTaskIdsFromMessage(changeSet.getMessage(), taskIds));
		changeSetDto.setTag(changeSet.getBranch());

		if (checkTaskIds(taskIds)) {
			// Only the ID is set on each TrackerItemDto, as a reference to an existing item.
			Set<TrackerItemDto> issues = new HashSet<>(taskIds.size());

			for (Integer taskId : taskIds) {
				issues.add(new TrackerItemDto(taskId));
			}

			changeSetDto.setTrackerItems(issues);
			taskIds.clear();
		}

		Collection<ScmChangeFile> changedFiles = changeSet.getChangedFiles();
		if (changedFiles != null && !changedFiles.isEmpty()) {
			// A TreeSet orders the files by the DTO's natural ordering and drops entries that
			// compare as equal.
			Set<ScmChangeFileDto> files = new TreeSet<>();

			for (ScmChangeFile changeFile : changedFiles) {
				ScmChangeFileDto changeFileDto = new ScmChangeFileDto();

				changeFileDto.setAction(changeFile.getAction());
				changeFileDto.setNewRevision(changeFile.getNewRevision());
				changeFileDto.setOldRevision(changeFile.getOldRevision());
				changeFileDto.setCopyPath(changeFile.getCopyPath());
				changeFileDto.setCopyRevision(changeFile.getCopyRevision());

				String path = changeFile.getPath();
				if (path != null) {
					String dir = null;
					String fileName = null;

					int pos = path.lastIndexOf('/');
					// A path without a slash is a file in the root, with an empty directory name,
					// e.g. "a.txt" gives dir "" and file "a.txt".
					if (pos == -1) {
						dir = "";
						fileName = path;
					} else {
						// "trunk/src/A.java" splits at the last slash into dir "trunk/src" and
						// file "A.java".
						dir = path.substring(0, pos);
						fileName = path.substring(pos + 1);

						if (StringUtils.isBlank(dir) && StringUtils.isBlank(fileName)) {
							//if path is "/" (root dir of SVN repo) the fileName parsed is blank. The user is interested in "." in this case
							fileName = ".";
						}
					}

					changeFileDto.setDirName(dir);
					changeFileDto.setFileName(fileName);
				}

				files.add(changeFileDto);
			}

			changeSetDto.setChangeFiles(files);
		}

		// A chunk is written once it holds CHUNK_SIZE entries, but the flush is deferred while the
		// new change-set contains every file of the last one, so such runs can make a chunk grow
		// past CHUNK_SIZE.
		if (changeSets.size() >= CHUNK_SIZE) {
			ScmChangeSetDto previous = changeSets.get(changeSets.size() - 1);
			Set<ScmChangeFileDto> previousFiles = previous.getChangeFiles();
			Set<ScmChangeFileDto> currentFiles = changeSetDto.getChangeFiles();

			// Flush the chunk, unless the current change-set contains all the files of the previous one
			if (previousFiles == null || currentFiles == null || !currentFiles.containsAll(previousFiles)) {
				persist();
			}
		}

		changeSets.add(changeSetDto);
	}

	/**
	 * Find a user with the given name.
	 *
	 * @param name the user name
	 * @param projectDto the project from which the user should belong
	 * @return the UserDto or null if not found
	 */
	protected UserDto getUser(String name, ProjectDto projectDto) {
		UserDto user = null;

		if (StringUtils.isNotBlank(name)) {
			// Lookup is by exact name first; only names not yet cached are parsed and resolved
			// against the project.
			user = usersByName.get(name);
			if (user == null) {
				user = ScmUtils.parseAndResolveAuthor(name, projectDto);
				if (user != null) {
					// Unresolved names are not cached, so they are parsed again every time they
					// appear.
					usersByName.put(name, user);
				}
			}
		}

		return user;
	}

	/**
	 * Flush the change-sets into the database.
	 */
	protected void persist() {
		if (!changeSets.isEmpty()) {
			// Post-processing runs on the whole chunk before it is written, so it sees only the
			// change-sets of the current chunk.
			ScmUtils.postProcessChangeFileHistory(changeSets);

			ScmChangeSetDaoImpl.getInstance().create(changeSets);
			changeSets.clear();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finished() {
		// Writes the last, partial chunk; the caches are cleared afterwards, so this writer is not
		// meant to be reused.
		persist();

		allTaskIds.clear();
		usersByName.clear();
	}
}
