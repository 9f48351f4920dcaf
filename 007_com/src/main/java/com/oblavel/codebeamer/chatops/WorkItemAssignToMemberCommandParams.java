/*
 * Extends the work item id parameters with both forms of the assign targets: the unparsed mention
 * text and the chat user ids taken from it. The id list stays null when the text was blank.
 */
package com.oblavel.codebeamer.chatops;

import java.util.List;

public class WorkItemAssignToMemberCommandParams extends WorkItemIdAwareCommandParams {
	private List<String> targetChatOpsUserIds;
	private String rawTargetUsers;
	
	public WorkItemAssignToMemberCommandParams() {
		super();
	}

	public WorkItemAssignToMemberCommandParams(SlashCommandRequestData data) {
		super(data);
	}

	public List<String> getTargetChatOpsUserIds() {
		return targetChatOpsUserIds;
	}

	public void setTargetChatOpsUserIds(List<String> targetChatOpsUserIds) {
		this.targetChatOpsUserIds = targetChatOpsUserIds;
	}

	public String getRawTargetUsers() {
		return rawTargetUsers;
	}

	public void setRawTargetUsers(String rawTargetUsers) {
		this.rawTargetUsers = rawTargetUsers;
	}
}
