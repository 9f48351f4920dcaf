/*
 * Reply data for the status command. missingToStatus and workItemId are set together, only when
 * the item exists but no target status was given.
 */
package com.oblavel.codebeamer.chatops;

public class ChangeWorkItemStatusMessageData extends SimpleTextAwareMessageData {

    private boolean missingToStatus;

    private Integer workItemId;

    public boolean isMissingToStatus() {
        return missingToStatus;
    }

    public void setMissingToStatus(boolean missingToStatus) {
        this.missingToStatus = missingToStatus;
    }

    public Integer getWorkItemId() {
        return workItemId;
    }

    public void setWorkItemId(Integer workItemId) {
        this.workItemId = workItemId;
    }

}
