/*
 * Collects commits from a changelog into a buffer and writes them to the repository's persisted
 * history in batches. handleLogEntry drops entries that have neither author nor message, and
 * entries not newer than the start date. It then buffers a new ScmChangeSet built from each
 * remaining entry, and tries to flush once the buffer holds CHUNK_SIZE entries. persist
 * post-processes file history across the buffered batch, converts each entry to an ScmChangeSetDto
 * and creates them for the repository, then empties the buffer. finished must follow the last
 * entry so that a final batch smaller than the chunk size is also written.
 */
package com.oblavel.codebeamer.scm.handler;

import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.provider.utils.AuthorResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScmRepositoryChangeLogWriter implements ScmChangeLogHandler {
	private static final Logger logger = Logger.getLogger(ScmChangeLogHandler.class);

	/**
	 * The buffer can grow past this size while a flush is deferred, and the initial capacity of
	 * CHUNK_SIZE + 24 gives room for that before the list resizes.
	 */
	private static final int CHUNK_SIZE = 100;

	private ScmRepositoryDto repository;
	/**
	 * Exclusive lower bound on commit dates; when null, entries of every date are accepted.
	 */
	private Date changesAfter;
	private AuthorResolver authorResolver;
	
	private List<ScmChangeSet> changeSets;

	public ScmRepositoryChangeLogWriter(ScmRepositoryDto repository, Date startFrom) {
		this.repository = repository;
		this.changesAfter = startFrom;

		this.authorResolver = AuthorResolver.getInstance(repository);
		AuthorResolver.loadAllUserToCache();
		this.changeSets = new ArrayList<ScmChangeSet>(CHUNK_SIZE + 24);
	}

	@Override
	public void handleLogEntry(ScmChangeSet changeSet) {
		
		// check mandatory fields
		if (StringUtils.isBlank(changeSet.getAuthor()) && StringUtils.isBlank(changeSet.getMessage())) {
			if (logger.isTraceEnabled()) {
				logger.trace("Skipping empty change-set" + " (repo-id: " + (repository == null ? Integer.valueOf(-1) : repository.getId()) + ")");
			}
			
			return;
		}
		
		// With compareTo >= 0, a commit dated exactly at the cutoff is skipped as well, e.g. a
		// cutoff of 10:00 drops a commit at 10:00 and keeps one at 10:01.
		if (changesAfter != null && changesAfter.compareTo(changeSet.getDate()) >= 0) {
			if (logger.isTraceEnabled()) {
				logger.trace("Commit " + changeSet.getDate() + " is not newer than " + changesAfter + " (repo-id: " + (repository == null ? Integer.valueOf(-1) : repository.getId()) + ")");
			}
			
			return;
		}
		
		changeSets.add(new ScmChangeSet(changeSet)) ;
		// The size is at least 100 here, so the index size - 2 used below is always valid.
		if (changeSets.size() >= CHUNK_SIZE) {
			// This is the entry buffered before the one just added, so the flush waits only while
			// the current commit repeats all of its files.
			ScmChangeSet previous = changeSets.get(changeSets.size() - 2);
			
			// check before "sending" current commits to CB
			// when the changelog contains a change-file history, we have to provide the next "action" in a same "commit" in order to fix the change list
			Collection<ScmChangeFile> previousFiles = previous.getChangedFiles();
			Collection<ScmChangeFile> currentFiles = changeSet.getChangedFiles();
			// Example: the previous entry changed a.txt and b.txt, and the current one changed
			// a.txt, b.txt and c.txt, so nothing is written; the buffer reaches 101 and the check
			// runs again on the next add.
			if (previousFiles == null || currentFiles == null || !currentFiles.containsAll(previousFiles)) {
				persist();
			}
		}
	}

	/**
	 * The project argument is ignored, and the author is resolved by name alone.
	 */
	protected UserDto getUser(String name, ProjectDto projectDto) {
		return authorResolver.resolveAuthor(name);
	}	

	protected void persist() {
		if (changeSets != null && changeSets.size() > 0) {
	        // Post-processing sees only the entries of this batch, so history that spans two
	        // batches is handled separately in each.
	        ScmUtils.postProcessChangeFileHistory(changeSets);
	        
			ScmChangeSetDaoImpl.getInstance().create(repository, changeSetDtos());					
			// The buffer is cleared only after create returns, so if create throws, the entries
			// stay buffered.
			changeSets.clear();
		}
	}

	protected List<ScmChangeSetDto> changeSetDtos() {
		// Empty immutable list when nothing is buffered; persist checks the size first, so it
		// never reaches this case.
		List<ScmChangeSetDto> result = Collections.emptyList();
		if (changeSets != null && changeSets.size() > 0) {
			result = new ArrayList<ScmChangeSetDto>(changeSets.size());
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
			// The call fills the empty set with task ids found in the message, and its return
			// value becomes the description.
			changeSetDto.setDescription(ScmUtils.extractTaskIdsFromMessage(changeSet.getMessage(), taskIds));
			changeSetDto.setTag(changeSet.getBranch());
			
			// Only ids returned by verifyTaskId are linked, each as a TrackerItemDto holding just
			// the id; tracker items stay unset when none remain.
			taskIds = new HashSet<Integer>(TrackerItemDaoImpl.getInstance().verifyTaskId(taskIds));
			if (!taskIds.isEmpty()) {
				Set<TrackerItemDto> issues = new HashSet<TrackerItemDto>(taskIds.size());
				for (Integer taskId : taskIds) {
					issues.add(new TrackerItemDto(taskId));
				}
				changeSetDto.setTrackerItems(issues);
				taskIds.clear();
			}
			
			changeSetDto.setChangeFiles(setOfChangeFileDtos(changeSet.getChangedFiles()));
		}
		
		return changeSetDto;
	}

	public static Set<ScmChangeFileDto> setOfChangeFileDtos(Collection<ScmChangeFile> changedFiles) {
        // The TreeSet orders DTOs by their natural ordering and drops any that compare equal, so
        // ScmChangeFileDto must be Comparable.
        Set<ScmChangeFileDto> result = new TreeSet<ScmChangeFileDto>();
        
        if (changedFiles != null && changedFiles.size() > 0)
        {
	        for (ScmChangeFile changeFile : changedFiles) {
	        	if (changeFile != null) {
					ScmChangeFileDto changeFileDto = new ScmChangeFileDto();
		            changeFileDto.setAction(changeFile.getAction());
		            changeFileDto.setNewRevision(changeFile.getNewRevision());
		            changeFileDto.setOldRevision(changeFile.getOldRevision());
		            changeFileDto.setCopyPath(changeFile.getCopyPath());
		            changeFileDto.setCopyRevision(changeFile.getCopyRevision());
		            
		            // change file paths and dirnames
					String path = changeFile.getPath();
					if (path != null) {
						String dir = null;
						String fileName = null;
						
			            // Examples: "src/A.java" gives dir "src" and file "A.java"; "A.java" gives
			            // dir "" and the whole path; "/" leaves both blank, so the file becomes
			            // ".".
			            int pos = path.lastIndexOf('/');
			            if (pos == -1) {
			            	dir = "";
			            	fileName = path;
			            } else {
			            	dir = path.substring(0, pos);
			            	fileName = path.substring(pos + 1);
			            	
			            	if (StringUtils.isBlank(dir) && StringUtils.isBlank(fileName)) {
			            		fileName = ".";
			            	}
			            }
			            
			            changeFileDto.setDirName(dir);
			            changeFileDto.setFileName(fileName);
					}
					
					result.add(changeFileDto);
	        	}
	        }
        }
        
        return result;
	}

	@Override
	public void finished() {
		// Writes the remaining entries, since handleLogEntry only writes once the buffer reaches
		// the chunk size.
		persist();
	}
}
