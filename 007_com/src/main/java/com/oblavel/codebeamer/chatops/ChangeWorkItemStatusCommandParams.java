/*
 * Holds the requested target status name, which is compared case-insensitively with transition
 * targets, next to the inherited work item id.
 */
package com.oblavel.codebeamer.chatops;

public class ChangeWorkItemStatusCommandParams extends WorkItemIdAwareCommandParams {

    private String toStatus;

    public ChangeWorkItemStatusCommandParams() {
    }

    public ChangeWorkItemStatusCommandParams(SlashCommandRequestData data) {
        super(data);
    }

    public String getToStatus() {
        return toStatus;
    }

    public void setToStatus(String toStatus) {
        this.toStatus = toStatus;
    }

}
