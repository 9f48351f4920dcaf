package com.oblavel.codebeamer.wiki.plugins.resourcingextraction;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Parameters of the resourcing extraction plugin and its export: the projects (none: the current
 * one), the period (fromDate, toDate) or the releases, the groups and teams, the title and which
 * groupings are shown.
 */
public class ResourcingExtractionCommand extends AbstractWikiPluginCommand {

	/**
	 * Starts as an immutable empty list, not null, so assign a new list instead of adding to it.
	 */
	private List<Integer> projectIds = Collections.emptyList();
	/**
	 * The other id lists start as null.
	 */
	private List<Integer> groupIds;
	private List<Integer> teamIds;
	private List<Integer> releaseIds;
	private String title;
	/**
	 * Either date may be null; no order between fromDate and toDate is enforced here.
	 */
	private Date fromDate;
	private Date toDate;
	/**
	 * All display flags are false unless set.
	 */
	private boolean displayReleases;
	private boolean displayGroups;
	private boolean displayTeams;

	public List<Integer> getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(List<Integer> projectIds) {
		this.projectIds = projectIds;
	}

	public List<Integer> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<Integer> groupIds) {
		this.groupIds = groupIds;
	}

	public List<Integer> getTeamIds() {
		return teamIds;
	}

	public void setTeamIds(List<Integer> teamIds) {
		this.teamIds = teamIds;
	}

	public List<Integer> getReleaseIds() {
		return releaseIds;
	}

	public void setReleaseIds(List<Integer> releaseIds) {
		this.releaseIds = releaseIds;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public boolean isDisplayReleases() {
		return displayReleases;
	}

	public void setDisplayReleases(boolean displayReleases) {
		this.displayReleases = displayReleases;
	}

	public boolean isDisplayGroups() {
		return displayGroups;
	}

	public void setDisplayGroups(boolean displayGroups) {
		this.displayGroups = displayGroups;
	}

	public boolean isDisplayTeams() {
		return displayTeams;
	}

	public void setDisplayTeams(boolean displayTeams) {
		this.displayTeams = displayTeams;
	}
}
