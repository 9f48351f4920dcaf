/*
 * Form-backing object for sending email to a project's members. It carries the project id and
 * name, the subject and message, the text format, and whether groups are included. Bean Validation
 * requires the subject and the message to be non-null and at least one character long. The
 * four-argument constructor pre-fills everything except those two fields, which come from the
 * submitted form.
 */
package com.oblavel.codebeamer.controller.admin.email;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class SendEmailCommandOnProject {

    private Integer projectId;
    private String projectName;

    @NotNull
    @Size(min = 1)
    private String subject;

    @NotNull
    @Size(min = 1)
    private String message;
    private String textFormat;

    /**
     * Primitive field, so it defaults to false when the no-argument constructor is used and
     * nothing binds a value.
     */
    private boolean includeGroups;

    public SendEmailCommandOnProject() {
    }

    public SendEmailCommandOnProject(Integer projectId, String projectName, boolean includeGroups, String textFormat) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.includeGroups = includeGroups;
        this.textFormat = textFormat;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    /**
     * JavaBeans introspection accepts a get-prefixed getter for a primitive boolean, so the
     * property is still exposed as includeGroups.
     */
    public boolean getIncludeGroups() {
        return includeGroups;
    }

    public void setIncludeGroups(boolean includeGroups) {
        this.includeGroups = includeGroups;
    }

    @Override
    public String toString() {
        // The string leaves out projectName but includes the full message text.
        return "SendEmailCommandOnProject [projectId=" + projectId + ", subject=" + subject + ", message=" + message
                + ", textFormat=" + textFormat + ", includeGroups=" + includeGroups + "]";
    }
}
