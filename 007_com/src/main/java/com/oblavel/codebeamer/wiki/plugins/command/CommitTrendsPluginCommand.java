package com.oblavel.codebeamer.wiki.plugins.command;

import java.util.List;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

/**
 * Parameters of the commit trends chart: the repositories whose commits are counted per period.
 */
public class CommitTrendsPluginCommand extends AbstractTimeIntervalDisplayOptionCommand {

	/**
	 * No default; the list stays null while the parameter is not passed.
	 */
	private List<Integer> repositoryId;

	public List<Integer> getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(List<Integer> repositoryId) {
		this.repositoryId = repositoryId;
	}
}
