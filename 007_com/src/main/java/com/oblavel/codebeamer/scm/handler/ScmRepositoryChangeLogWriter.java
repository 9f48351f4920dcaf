/*
 * Collects commits from an SCM change-log callback and writes them to the database in batches.
 * handleLogEntry filters out empty or too-old commits, buffers copies in changeSets, and calls
 * persist once at least CHUNK_SIZE are buffered. persist converts the buffer through
 * toChangeSetDto, which resolves submitters via the cached user map and verified tracker items,
 * stores the result and empties the buffer. finished must be called last, so that a final partial
 * batch is stored.
 */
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is a {@link ScmChangeLogHandler} thet converts the {@link ScmChangeSet}s received via
 * its callback method into {@link ScmChangeSetDto}s and persists them in the database.
 */
public class ScmRepositoryChangeLogWriter implements ScmChangeLogHandler {

	private static final Logger logger = Logger.getLogger(ScmChangeLogHandler.class);

	/**
	 * The number of commits to persist at once.
	 */
	private static final int CHUNK_SIZE = 100;

	private ScmRepositoryDto repository;
	/**
	 * Exclusive lower bound: only commits dated strictly after it are kept; null keeps every date.
	 */
	private Date changesAfter;
	/**
	 * Users keyed by login name, preloaded in the constructor and extended by getUser.
	 */
	private Map<String, UserDto> usersByName;
	/**
	 * Buffer of copied commits not yet stored; emptied by each persist.
	 */
	private List<ScmChangeSet> changeSets;

	/**
	 * Creates a new {@link ScmRepositoryChangeLogWriter}.
	 *
	 * @param repository repository to log changes for
	 * @param startFrom date to start searching for changes
	 */
	public ScmRepositoryChangeLogWriter(ScmRepositoryDto repository, Date startFrom) {
		this.repository = repository;
		this.changesAfter = startFrom;

		final List<UserDto> allUsers = UserDaoImpl.getInstance().findAll();
		this.usersByName = new HashMap<>(allUsers.size());
		for (UserDto user : allUsers) {
			usersByName.put(user.getName(), user);
		}

		// Sized above CHUNK_SIZE because the buffer can grow past it while consecutive commits
		// keep overlapping.
		this.changeSets = new ArrayList<ScmChangeSet>(CHUNK_SIZE + 24);
	}

	/*
	 * @see com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler#handleLogEntry(com.oblavel.codebeamer.scm.ScmChangeSet)
	 */
	public void handleLogEntry(ScmChangeSet changeSet) {
		if (StringUtils.isBlank(changeSet.getAuthor()) && StringUtils.isBlank(changeSet.getMessage())) {
			if (logger.isTraceEnabled()) {
				logger.trace("Skipping empty change-set (repo-id: " + ((repository  == null) ? Integer.valueOf(-1) : repository.getId())+ ")");
			}
			return;
		}

		// A commit dated exactly at changesAfter is also dropped, since compareTo returns 0.
		if (changesAfter != null && changesAfter.compareTo(changeSet.getDate()) >= 0) {
			if (logger.isTraceEnabled()) {
				logger.trace("Commit " + changeSet.getDate() + " is not newer than " + changesAfter + " (repo-id: " + ((repository  == null) ? Integer.valueOf(-1) : repository.getId())+ ")");
			}
			return;
		}

		// Collect change-sets...
		changeSets.add(new ScmChangeSet(changeSet));

		// ... and persist them in chunks
		if (changeSets.size() >= CHUNK_SIZE) {
			// The element just added is a copy of changeSet, so the commit before it is the one
			// compared with.
			final ScmChangeSet previous = changeSets.get(changeSets.size() - 2);
			// At size 100 this reads index 98, the commit added just before the current one.
			final Collection<ScmChangeFile> previousFiles = previous.getChangedFiles();
			final Collection<ScmChangeFile> currentFiles = changeSet.getChangedFiles();

			// Persist the collected change-sets, unless the current commit
			// changes all files of the previous one.
			if (previousFiles == null || currentFiles == null || !currentFiles.containsAll(previousFiles)) {
				// If the current commit's files include every file of the previous one, the batch
				// keeps growing and the check repeats on the next commit, so related commits end
				// up in the same persist call.
				persist();
			}
		}
	}

	protected UserDto getUser(String name, ProjectDto projectDto) {
		UserDto user = usersByName.get(name);
		// A null result is also stored, but since get then returns null again, that name is
		// resolved anew on every call.
		if (user == null) {
			usersByName.put(name, user = ScmUtils.parseAndResolveAuthor(name, projectDto));
		}

		return user;
	}

	protected void persist() {
		if (changeSets == null || changeSets.size() <= 0) {
			return;
		}

		// Runs over the whole buffer before conversion, so it sees the commits of one batch
		// together.
		ScmUtils.postProcessChangeFileHistory(changeSets);

		ScmChangeSetDaoImpl.getInstance().create(changeSetDtos());
		// Clearing only after the DAO call means an exception from create leaves the batch
		// buffered.
		changeSets.clear();
	}

	protected List<ScmChangeSetDto> changeSetDtos() {
		List<ScmChangeSetDto> result = Collections.emptyList();

		if (changeSets != null && changeSets.size() > 0) {
			result =  new ArrayList<ScmChangeSetDto>(changeSets.size());
			for (ScmChangeSet changeSet : changeSets) {
				result.add(toChangeSetDto(changeSet));
			}
		}

		return result;
	}

	protected ScmChangeSetDto toChangeSetDto(ScmChangeSet changeSet) {
		ScmChangeSetDto changeSetDto = null;

		if (changeSet != null) {
			changeSetDto = new ScmChangeSetDto();
			changeSetDto.setRepository(repository);
			changeSetDto.setRevision(changeSet.getRevision());
			changeSetDto.setSubmittedAt(changeSet.getDate());
			changeSetDto.setSubmitterName(changeSet.getAuthor());
			changeSetDto.setSubmitter(getUser(changeSet.getAuthor(), repository.getProject()));
			changeSetDto.setScmTask(changeSet.getScmTask());

			Set<Integer> taskIds = new HashSet<Integer>();
			// The message passes through extractTaskIdsFromMessage with the empty taskIds set, and
			// its return value becomes the description.
			changeSetDto.setDescription(ScmUtils.extractTaskIdsFromMessage(changeSet.getMessage(), taskIds));
			changeSetDto.setTag(changeSet.getBranch());

			// make sure we work with real items (and avoid persisting the same items twice)
			taskIds = new HashSet<Integer>(TrackerItemDaoImpl.getInstance().verifyTaskId(taskIds));
			if (!taskIds.isEmpty()) {
				Set<TrackerItemDto> issues = new HashSet<TrackerItemDto>(taskIds.size());
				for (Integer taskId : taskIds) {
					issues.add(new TrackerItemDto(taskId));
				}
				changeSetDto.setTrackerItems(issues);
				taskIds.clear();
			}

			final Collection<ScmChangeFile> changedFiles = changeSet.getChangedFiles();
			if (changedFiles != null && changedFiles.size() > 0) {
				// A TreeSet orders the files by ScmChangeFileDto's own ordering and keeps one
				// entry for files it considers equal.
				final Set<ScmChangeFileDto> files = new TreeSet<ScmChangeFileDto>();
				for (ScmChangeFile changeFile : changedFiles) {
					final ScmChangeFileDto changeFileDto = new ScmChangeFileDto();
					changeFileDto.setAction(changeFile.getAction());
					changeFileDto.setNewRevision(changeFile.getNewRevision());
					changeFileDto.setOldRevision(changeFile.getOldRevision());
					changeFileDto.setCopyPath(changeFile.getCopyPath());
					changeFileDto.setCopyRevision(changeFile.getCopyRevision());

					final String path = changeFile.getPath();
					// A file with a null path keeps dirName and fileName unset.
					if (path != null) {
						String dir = null;
						String fileName = null;
						// For example "src/a/b.txt" gives dir "src/a" and name "b.txt", "README"
						// gives dir "" and name "README", and "/x" gives dir "" and name "x".
						final int pos = path.lastIndexOf('/');
						if (pos == -1) {
							dir = "";
							fileName = path;
						} else {
							dir = path.substring(0, pos);
							fileName = path.substring(pos + 1);

							// Only a path of exactly "/" reaches here with both parts empty, and
							// it is stored as name ".".
							if (StringUtils.isBlank(dir) && StringUtils.isBlank(fileName)) {
								// the repository root
								fileName =  ".";
							}
						}

						changeFileDto.setDirName(dir);
						changeFileDto.setFileName(fileName);
					}
					files.add(changeFileDto);
				}

				changeSetDto.setChangeFiles(files);
			}
		}

		return changeSetDto;
	}

	/*
	 * @see com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler#finished()
	 */
	public void finished() {
		// Stores whatever is left, even fewer than CHUNK_SIZE commits.
		persist();

		// The cache is emptied, so later getUser calls resolve names through ScmUtils instead of
		// the preloaded users.
		usersByName.clear();
	}


}
