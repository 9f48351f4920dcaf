package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Contains the informations of the collected changesets. This is used when sending the data to the server
 *
 */
public class ChangeSetInfo implements Serializable {

    private final List<ScmChangeSetDto> changesets;
    private final String mode;
    private final List<String> newBranches;
    private final List<String> deletedBranches;
    private final boolean newTags;
    private final boolean deletedTags;
    private final String user;
    private final Integer repositoryId;
    /** The changeset-id -> diff map */
    private final Map<String, String> changesetsToDiffMap;

    /**
     * Creates a new ChangeSetInfo object with the list of changesets, the change mode and the user
     *
     * @param changesets  the changeset
     * @param mode        the change mode
     * @param user        the user who made the change
     */
    public ChangeSetInfo(List<ScmChangeSetDto> changesets, Map<String, String> changesetsToDiffMap,
            String mode, List<String> newBranches, List<String> deletedBranches, boolean newTags,
            boolean deletedTags, String user, Integer repositoryId) {

        // Lists and the map are stored by reference, not copied, so later changes by the caller
        // show up in this object.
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

    /**
     * Returns the changesets
     *
     * @return the changesets
     */
    public List<ScmChangeSetDto> getChangesets() {
        return changesets;
    }

    /**
     * Returns the change mode
     *
     * @return the mode
     */
    public String getMode() {
        return mode;
    }

    /**
     * Returns the new branch names
     */
    public List<String> getNewBranches() {
        return newBranches;
    }

    /**
     * Returns the committer
     *
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the repository id
     *
     * @return the repositoryId
     */
    public Integer getRepositoryId() {
        return repositoryId;
    }

    /**
     * @return the deletedBranches
     */
    public List<String> getDeletedBranches() {
        return deletedBranches;
    }

	/**
	 * @return the newTags
	 */
	public boolean hasNewTags() {
		return newTags;
	}

	/**
	 * @return the deletedTags
	 */
	public boolean hasDeletedTags() {
		return deletedTags;
	}

    /**
     * @return the changesetsToDiffMap
     */
    public Map<String, String> getChangesetsToDiffMap() {
        // A null map is reported as an empty, immutable map, so the server side can iterate
        // without a null check. Other getters may still return null.
        if (changesetsToDiffMap == null) {
            return Collections.EMPTY_MAP;
        }
        return changesetsToDiffMap;
    }

}
