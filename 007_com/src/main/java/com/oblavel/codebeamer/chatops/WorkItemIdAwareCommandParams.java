/*
 * Adds an optional work item id to the slash command request fields; the executors set it while
 * parsing and treat null as a missing id.
 */
package com.oblavel.codebeamer.chatops;

/**
 * Command parameters holding the workItemId.
 * 
 */
public class WorkItemIdAwareCommandParams extends SlashCommandRequestData {
	private Integer workItemId;

	public WorkItemIdAwareCommandParams() {
		super();
	}

	/**
	 * Copies the eleven request fields listed here one by one through setters; any other field of
	 * data keeps its default value.
	 */
	public WorkItemIdAwareCommandParams(SlashCommandRequestData data) {
		setChannel_id(data.getChannel_id());
		setChannel_name(data.getChannel_name());
		setCommand(data.getCommand());
		setResponse_url(data.getResponse_url());
		setTeam_domain(data.getTeam_domain());
		setTeam_id(data.getTeam_id());
		setText(data.getText());
		setToken(data.getToken());
		setTrigger_id(data.getTrigger_id());
		setUser_id(data.getUser_id());
		setUser_name(data.getUser_name());
	}

	public Integer getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(Integer workItemId) {
		this.workItemId = workItemId;
	}
}
