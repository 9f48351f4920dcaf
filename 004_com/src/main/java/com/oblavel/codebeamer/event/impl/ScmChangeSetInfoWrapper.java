package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;

import java.util.Map;

/**
 * This class wraps all SCM Changes set information necessary to show title and dialog of changes.
 */
public class ScmChangeSetInfoWrapper {

	/**
	 * A SCM changeset DTO.
	 */
	private ScmChangeSetDto changeSet;

	/**
	 * Diff in HTML.
	 */
	private String diffHtml;

	/**
	 * Stats in "Map of Stats by Filenames".
	 */
	private Map<String, UniDiffParser.DiffStats> stats;

	/**
	 * Summarized stats.
	 */
	private UniDiffParser.DiffStats summarizedStats;

	/**
	 * Old revision.
	 */
	private String oldRevision;

	/**
	 * New revision.
	 */
	private String newRevision;

	/**
	 * Indicate if only EOLs are changes.
	 */
	private Boolean onlyEolsChanged;

	/**
	 * Indicates if the file is a binary 
	 */
	private Boolean binaryFile;

	/**
	 * @return the changeSet
	 */
	public ScmChangeSetDto getChangeSet() {
		return changeSet;
	}

	/**
	 * @param changeSet the changeSet to set
	 */
	public void setChangeSet(ScmChangeSetDto changeSet) {
		this.changeSet = changeSet;
	}

	/**
	 * @return the diffHtml
	 */
	public String getDiffHtml() {
		return diffHtml;
	}

	/**
	 * @param diffHtml the diffHtml to set
	 */
	public void setDiffHtml(String diffHtml) {
		this.diffHtml = diffHtml;
	}

	/**
	 * @return the stats
	 */
	public Map<String, UniDiffParser.DiffStats> getStats() {
		return stats;
	}

	/**
	 * @param stats the stats to set
	 */
	public void setStats(Map<String, UniDiffParser.DiffStats> stats) {
		this.stats = stats;
	}

	/**
	 * @return the summarizedStats
	 */
	public UniDiffParser.DiffStats getSummarizedStats() {
		return summarizedStats;
	}

	/**
	 * @param summarizedStats the summarizedStats to set
	 */
	public void setSummarizedStats(UniDiffParser.DiffStats summarizedStats) {
		this.summarizedStats = summarizedStats;
	}

	/**
	 * @return the oldRevision
	 */
	public String getOldRevision() {
		return oldRevision;
	}

	/**
	 * @param oldRevision the oldRevision to set
	 */
	public void setOldRevision(String oldRevision) {
		this.oldRevision = oldRevision;
	}

	/**
	 * @return the newRevision
	 */
	public String getNewRevision() {
		return newRevision;
	}

	/**
	 * @param newRevision the newRevision to set
	 */
	public void setNewRevision(String newRevision) {
		this.newRevision = newRevision;
	}

	/**
	 * @return the onlyEolsChanged
	 */
	public Boolean getOnlyEolsChanged() {
		return onlyEolsChanged;
	}

	/**
	 * @param onlyEolsChanges the onlyEolsChanged to set
	 */
	public void setOnlyEolsChanged(Boolean onlyEolsChanges) {
		this.onlyEolsChanged = onlyEolsChanges;
	}

	/**
	 * @return the binaryFile
	 */
	public Boolean getBinaryFile() {
		return binaryFile;
	}

	/**
	 * @param binaryFile the binaryFile to set
	 */
	public void setBinaryFile(Boolean binaryFile) {
		this.binaryFile = binaryFile;
	}

}
