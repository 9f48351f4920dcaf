/*
 * Binds the plugin's queryId parameter; a null value makes the plugin report that no report id was
 * given.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

public class ReviewListPluginCommand extends AbstractWikiPluginCommand {
	private Integer queryId;

	public Integer getQueryId() {
		return queryId;
	}

	public void setQueryId(Integer queryId) {
		this.queryId = queryId;
	}
}
