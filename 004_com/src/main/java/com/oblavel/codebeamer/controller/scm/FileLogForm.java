/*
 * Holds the branch or tag chosen on the file log page.
 */
package com.oblavel.codebeamer.controller.scm;

/**
 * Form for file log page.
 */
public class FileLogForm {

    private String branchOrTag;

    public void setBranchOrTag(String branchOrTag) {
        this.branchOrTag = branchOrTag;
    }

    public String getBranchOrTag() {
        return branchOrTag;
    }
}
