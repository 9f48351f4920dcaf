/*
 * Command object for the inbox configuration form. It holds the requested inbox ID and the
 * InboxDto being edited, a new empty one by default. It also holds the action flags the controller
 * sets from button parameters, the test result, the forum for a new inbox, the referrer URL and
 * the default user reference string. isNewInbox looks at the DTO's ID, not at inboxId, so a form
 * whose requested inbox has not been loaded yet still counts as new. getScriptLanguages returns
 * Scripts.getScriptLanguages on each call.
 */
package com.oblavel.codebeamer.controller.inbox;

import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.utils.Scripts;

import java.util.List;

import org.springframework.beans.PropertyValue;

public class InboxForm {

    /**
     * The requested ID, which the controller compares with inboxDto's ID to decide whether to load
     * the stored inbox.
     */
    private Integer inboxId;

    /**
     * Starts as an empty DTO without an ID, so a fresh form counts as a new inbox.
     */
    private InboxDto inboxDto = new InboxDto();
    private boolean addOrSaveAction = false;
    private boolean deleteAction = false;
    private boolean testConnectionAction = false;
    private boolean testConnectionSuccess = false;
    /**
     * Tracker ID used as the parent only when a new inbox is created; null leaves the parent
     * unset.
     */
    private Integer assignToForum = null;

    private String referrerUrl = null;

    /**
     * Reference string from the user selector. InboxFormValidator resolves it into the DTO's
     * defaultUserId, and the controller fills it from the stored default user.
     */
    private String defaultUser = null;

    public Integer getInboxId() {
        return inboxId;
    }

    public void setInboxId(Integer inboxId) {
        this.inboxId = inboxId;
    }

    public InboxDto getInboxDto() {
        return inboxDto;
    }

    public void setInboxDto(InboxDto inboxDto) {
        this.inboxDto = inboxDto;
    }

    public Integer getAssignToForum() {
        return assignToForum;
    }

    public void setAssignToForum(Integer assignToForum) {
        this.assignToForum = assignToForum;
    }

    public String getReferrerUrl() {
        return referrerUrl;
    }

    public void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = referrerUrl;
    }

    public String getDefaultUser() {
    	return defaultUser;
    }
    
    public void setDefaultUser(String defaultUser) {
    	this.defaultUser = defaultUser;
    }
    
    public boolean isAddOrSaveAction() {
        return addOrSaveAction;
    }

    public void setAddOrSaveAction(boolean addOrSaveAction) {
        this.addOrSaveAction = addOrSaveAction;
    }

    public boolean isDeleteAction() {
        return deleteAction;
    }

    public void setDeleteAction(boolean deleteAction) {
        this.deleteAction = deleteAction;
    }

    public boolean isTestConnectionAction() {
        return testConnectionAction;
    }

    public void setTestConnectionAction(boolean testConnectionAction) {
        this.testConnectionAction = testConnectionAction;
    }

    @Override
    public String toString() {
        return "InboxForm[inboxId=" + inboxId + ", inboxDto:" + inboxDto + "]";
    }

    public boolean isNewInbox() {
        return inboxDto.getId() == null;
    }

    public boolean isTestConnectionSuccess() {
        return testConnectionSuccess;
    }

    public void setTestConnectionSuccess(boolean testConnectionSuccess) {
        this.testConnectionSuccess = testConnectionSuccess;
    }
    
    public List<PropertyValue> getScriptLanguages() {
    	return Scripts.getScriptLanguages();
    }

}
