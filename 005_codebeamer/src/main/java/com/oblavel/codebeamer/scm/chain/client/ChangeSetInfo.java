package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * A bean for sending the commit mode along with the list of {@link ScmChangeSetDto}
 *
 */
public class ChangeSetInfo implements Serializable {
	
    /**
     * list of ScmChangeSetDto objects parsed from the input
     */
    List<ScmChangeSetDto> changesets = new ArrayList<ScmChangeSetDto>();

    /**
     * the mode: pre or post commit
     */
    String mode;
    
    /**
     * The current branches
     */
    Set<String> branches = new HashSet<String>();
    
    /**
     * new branches
     */
    List<String> newBranches = new ArrayList<String>();

    /**
     * deleted branches
     */
    List<String> deletedBranches = new ArrayList<String>();
    
    /**
     * Any new tags
     */
    boolean newTags;
    
    /**
     * Any deletedTags
     */
    boolean deletedTags;

    /**
     * The user who has started the commit
     */
    String user;
    
    /**
     * The repository id
     */
    Integer repositoryId;

	/**
	 * Keyed by change set revision, holding the diff text decoded with the fetcher's charset.
	 */
	Map<String, String> changesetsToDiffMap = new HashMap<String, String>();

    public ChangeSetInfo() {
    }

	/**
	 * branches is not a parameter here and keeps its empty default set. Null lists are accepted,
	 * and isEmpty checks for them.
	 */
	public ChangeSetInfo(List<ScmChangeSetDto> changesets, Map<String, String> changesetsToDiffMap, String mode, List<String> newBranches, List<String> deletedBranches, boolean newTags, boolean deletedTags, String user, Integer repositoryId) {
		this.changesetsToDiffMap = changesetsToDiffMap;
		this.changesets = changesets;
		this.mode = mode;
		this.newBranches = newBranches;
		this.user = user;
		this.repositoryId = repositoryId;
		this.deletedBranches = deletedBranches;
		this.newTags = newTags;
		this.deletedTags = deletedTags;
	}

	public List<ScmChangeSetDto> getChangesets() {
		return changesets;
	}

	public String getMode() {
		return mode;
	}

	public Set<String> getBranches() {
		return branches;
	}

	public ChangeSetInfo setBranches(Set<String> branches) {
		this.branches = branches;
		return this;
	}

	public List<String> getNewBranches() {
		return newBranches;
	}

	public String getUser() {
		return user;
	}

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public List<String> getDeletedBranches() {
		return deletedBranches;
	}

	public boolean hasNewTags() {
		return newTags;
	}

	public boolean hasDeletedTags() {
		return deletedTags;
	}

	public Map<String, String> getChangesetsToDiffMap() {
		// A null map, for example from the constructor, is reported as an empty immutable map.
		if (changesetsToDiffMap == null) {
			return Collections.emptyMap();
		}
		return changesetsToDiffMap;
	}
	
	/**
	 * Returns true if there is anything to send: change sets, new or deleted branches or tags
	 */
	public boolean isEmpty() {
		// Despite its name, this returns true when there is something to send: at least one change
		// set, a new or deleted branch, or a new or deleted tag.
		return (changesets != null && changesets.size() > 0 || 
				(getNewBranches() != null && getNewBranches().size() > 0 ) ||
				(deletedBranches != null && deletedBranches.size() > 0) ||
				newTags || 
				deletedTags);
	}
	
}
