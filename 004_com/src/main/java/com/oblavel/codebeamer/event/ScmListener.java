package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.scm.jobs.SCMSynchResult;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;

import java.util.EventListener;
import java.util.List;
import java.util.Map;

/**
 * A listener interface for SCM repository events.
 */
public interface ScmListener extends EventListener
{
    /**
     * A new SCM repository created
     *
     * @param event
     * @throws VetoException thrown if adding the SCM repository is vetoed
     */
    void repositoryCreated(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException;

    /**
     * An SCM repository updated
     *
     * @param event
     * @throws VetoException thrown if updating the SCM repository is vetoed
     */
    void repositoryUpdated(BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void> event) throws VetoException;

    /**
     * An SCM repository deleted
     *
     * @param event
     * @throws VetoException thrown if deleting the SCM repository is vetoed
     */
    void repositoryDeleted(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException;

    /**
     * An SCM repository synchronized
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if the synchronization is vetoed
     */
    void repositorySynchronized(BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult> event) throws VetoException;
    
    /**
     * Change set committed
     *
     * @param event
     * @throws VetoException thrown if the commit event is vetoed
     */
    void changeSetCommitted(BaseEvent<AbstractCommentDto, Void, ScmChangeData> event) throws VetoException;

    /**
     * Data of a change set commit event.
     */
    public class ScmChangeData {
    	
    	public boolean distributed;
    	
    	public List<ScmChangeSetDto> changesets;
    	
        /**
         * Raw diff text, kept alongside the per-changeset entries in diffs.
         */
        public String diffRaw;
        
        public List<String> diffs;
    	
    	/**
    	 * Kept as a separate list from changesets; which changesets go here is decided by the code
    	 * that builds this object.
    	 */
    	public List<ScmChangeSetDto> notStored;
    	
    	public List<ScmChangeSetDto> duplicates;
		
    	public ScmPullRequestDto pullRequest;

    	public List<String> deletedBranches;

    	public List<String> newBranches;
    	
    	/**
    	 * Maps changesets to indices in {@link ScmChangeData#diffs}.
    	 */
    	public Map<String, Integer> changesetToDiffIndex;
		
		/**
		 * Only the distributed flag is set; every list, the raw diff, the pull request and the
		 * index map start as null, so listeners must handle nulls.
		 */
		public ScmChangeData(boolean distributed) {
			super();
			this.distributed = distributed;
		}
    }
}
