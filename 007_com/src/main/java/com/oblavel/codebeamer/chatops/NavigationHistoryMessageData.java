/*
 * Carries the recent command's reply: inherited text plus the detail data for each listed item.
 * The list stays null when the limit is rejected and is otherwise the reversed subList built by
 * NavigationHistoryCommandExecutor.
 */
package com.oblavel.codebeamer.chatops;

import java.util.List;

public class NavigationHistoryMessageData extends SimpleTextAwareMessageData {

	private List<WorkItemDetailsMessageData> workItemDetailsMessageDataList;

	public List<WorkItemDetailsMessageData> getWorkItemDetailsMessageDataList() {
		return workItemDetailsMessageDataList;
	}

	public void setWorkItemDetailsMessageDataList(List<WorkItemDetailsMessageData> workItemDetailsMessageDataList) {
		this.workItemDetailsMessageDataList = workItemDetailsMessageDataList;
	}


	
}
