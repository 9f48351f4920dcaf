/*
 * Callbacks for source repository creation, update, deletion and synchronization and for committed
 * change sets, plus ScmChangeData, a holder of public fields that travels as the event data of
 * changeSetCommitted.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.scm.jobs.SCMSynchResult;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;

import java.util.List;
import java.util.Map;

public interface ScmListener extends EventListener {

	/**
	 * Only distributed is set by the constructor; every other field stays null until assigned by
	 * whoever fills the event.
	 */
	public class ScmChangeData {
		public boolean distributed;
		public List<ScmChangeSetDto> changesets;
		public String diffRaw;
		public List<String> diffs;
		public List<ScmChangeSetDto> notStored;
		public List<ScmChangeSetDto> duplicates;
		public ScmPullRequestDto pullRequest;
		public List<String> deletedBranches;
		public List<String> newBranches;
		public Map<String, Integer> changesetToDiffIndex;

		public ScmChangeData(boolean distributed) {
			this.distributed = distributed;
		}
	}

	public void repositoryCreated(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException;
	public void repositoryUpdated(BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void> event) throws VetoException;
	public void repositoryDeleted(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException;
	
	/**
	 * Synchronization events pair the repository with a ProjectDto as secondary source and carry
	 * an SCMSynchResult as data.
	 */
	public void repositorySynchronized(BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult> event) throws VetoException;
	
	public void changeSetCommitted(BaseEvent<ScmChangeSetDto, Void, ScmChangeData> event) throws VetoException;
}
