package com.oblavel.codebeamer.wiki.plugins.mycurrentissues;

import java.util.List;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Parameters of the current issues of the user: the projects, trackers and releases to look in (all if empty), and whether only the
 * issues assigned to the user count.
 */
public class MyCurrentIssuesCommand extends AbstractWikiPluginCommand {

	/**
	 * A null or empty list puts no limit on projects or trackers in MyCurrentIssuesManager.
	 */
	private List<Integer> projectId;
	private List<Integer> trackerId;
	private List<Integer> releaseId;
	/**
	 * True by default, so only items assigned to the user are found unless the parameter turns
	 * this off.
	 */
	private boolean onlyIssuesAssignedToMe = true;

	public List<Integer> getProjectId() {
		return projectId;
	}

	public void setProjectId(List<Integer> projectId) {
		this.projectId = projectId;
	}

	public List<Integer> getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(List<Integer> trackerId) {
		this.trackerId = trackerId;
	}

	public List<Integer> getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(List<Integer> releaseId) {
		this.releaseId = releaseId;
	}

	public boolean isOnlyIssuesAssignedToMe() {
		return onlyIssuesAssignedToMe;
	}

	public void setOnlyIssuesAssignedToMe(boolean onlyIssuesAssignedToMe) {
		this.onlyIssuesAssignedToMe = onlyIssuesAssignedToMe;
	}
}
