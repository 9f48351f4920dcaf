/*
 * Holds what is needed to show one change set's diff: the change set, its rendered diff HTML,
 * per-key and summed diff statistics, the two revisions compared, and two flags. It is a mutable
 * bean set entirely through its setters, with no logic except getDiffSize.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;

import java.util.Map;

/**
 * Object for holding diff information of a change set.
 */
public class ScmChangeSetInfoWrapper {
	private ScmChangeSetDto changeSet;

	private String diffHtml;
	/**
	 * Diff statistics per string key, next to their sum in summarizedStats.
	 */
	private Map<String, UniDiffParser.DiffStats> stats;
	private UniDiffParser.DiffStats summarizedStats;

	private String oldRevision;
	private String newRevision;
	/**
	 * Boolean wrappers, so null means the flag was never set.
	 */
	private Boolean onlyEolsChanged;
	private Boolean binaryFile;

	public ScmChangeSetDto getChangeSet() {
		return changeSet;
	}

	public void setChangeSet(ScmChangeSetDto changeSet) {
		this.changeSet = changeSet;
	}

	/**
	 * Character count of the diff HTML, or 0 when none is set; for example, "<b>x</b>" gives 8.
	 */
	public int getDiffSize() {
		return diffHtml == null ? 0 : diffHtml.length();
	}

	public String getDiffHtml() {
		return diffHtml;
	}

	public void setDiffHtml(String diffHtml) {
		this.diffHtml = diffHtml;
	}

	public Map<String, UniDiffParser.DiffStats> getStats() {
		return stats;
	}

	public void setStats(Map<String, UniDiffParser.DiffStats> stats) {
		this.stats = stats;
	}

	public UniDiffParser.DiffStats getSummarizedStats() {
		return summarizedStats;
	}

	public void setSummarizedStats(UniDiffParser.DiffStats summary) {
		this.summarizedStats = summary;
	}

	public String getOldRevision() {
		return oldRevision;
	}

	public void setOldRevision(String oldRevision) {
		this.oldRevision = oldRevision;
	}

	public String getNewRevision() {
		return newRevision;
	}

	public void setNewRevision(String newRevision) {
		this.newRevision = newRevision;
	}

	public Boolean getOnlyEolsChanged() {
		return onlyEolsChanged;
	}

	public void setOnlyEolsChanged(Boolean onlyEolsChanges) {
		this.onlyEolsChanged = onlyEolsChanges;
	}

	public Boolean getBinaryFile() {
		return binaryFile;
	}

	public void setBinaryFile(Boolean binaryFile) {
		this.binaryFile = binaryFile;
	}
}
