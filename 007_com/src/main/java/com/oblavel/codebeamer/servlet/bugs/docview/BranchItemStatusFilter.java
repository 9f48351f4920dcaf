/*
 * Lists the four states a branch item filter can select.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

public enum BranchItemStatusFilter {
    
    UpdatedOnMaster,
    UpdatedOnBranch,
    CreatedOnBranch,
    DeletedOnBranch;

}
