/*
 * Holds the parsed search expression and optional project id for the find command, next to the raw
 * slash-command fields it inherits. The copying constructor fills only the inherited request
 * fields, so searchExpression and inProject start null and must be set separately.
 */
package com.oblavel.codebeamer.chatops;

public class FindWorkItemCommandParams extends SlashCommandRequestData {

	private String searchExpression;
	/**
	 * Null means no project scope was given; collectCommandData then uses id 0.
	 */
	private Integer inProject;


	public FindWorkItemCommandParams() {
		super();
	}

	public FindWorkItemCommandParams(SlashCommandRequestData data) {
		this.setChannel_id(data.getChannel_id());
		this.setChannel_name(data.getChannel_name());
		this.setCommand(data.getCommand());
		this.setResponse_url(data.getResponse_url());
		this.setTeam_domain(data.getTeam_domain());
		this.setTeam_id(data.getTeam_id());
		this.setText(data.getText());
		this.setToken(data.getToken());
		this.setTrigger_id(data.getTrigger_id());
		this.setUser_id(data.getUser_id());
		this.setUser_name(data.getUser_name());
	}

	public String getSearchExpression() {
		return searchExpression;
	}

	public void setSearchExpression(String searchExpression) {
		this.searchExpression = searchExpression;
	}

	public Integer getInProject() {
		return inProject;
	}

	public void setInProject(Integer inProject) {
		this.inProject = inProject;
	}

	
}
