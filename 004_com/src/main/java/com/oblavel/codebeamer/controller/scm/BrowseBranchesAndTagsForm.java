package com.oblavel.codebeamer.controller.scm;

public class BrowseBranchesAndTagsForm extends BrowseRepositoryForm {
    /**
     * The default shows both kinds. The filter is matched by substring, so any value containing
     * "branch" or "tag" turns that kind on.
     */
    private String branchTagFilter = "branch tag";
    private boolean showDetails;
    /**
     * Submodules are shown unless this is switched off.
     */
    private boolean showSubModules = true;

    /**
     * @return the branchTagFilter
     */
    public String getBranchTagFilter() {
        return branchTagFilter;
    }

    /**
     * @param branchTagFilter the branchTagFilter to set
     */
    public void setBranchTagFilter(String branchTagFilter) {
        this.branchTagFilter = branchTagFilter;
    }

    /**
     * For displaying of branches branchTagFilter must contain "branch" string.
     * @return
     */
    public boolean isShowBranches() {
        // A null filter shows no branches. Because the match is a substring, a value like
        // "branches" also counts.
        return branchTagFilter != null && branchTagFilter.indexOf("branch") != -1;
    }

    /**
     * For displaying of tags branchTagFilter must contain "tag" string.
     * @return
     */
    public boolean isShowTags() {
        return branchTagFilter != null && branchTagFilter.indexOf("tag") != -1;
    }

    /**
     * @return the showDetails
     */
    public boolean isShowDetails() {
        return showDetails;
    }

    /**
     * @param showDetails the showDetails to set
     */
    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    /**
     * @return the showSubModules
     */
    public boolean isShowSubModules() {
        return showSubModules;
    }

    /**
     * @param showSubModules the showSubModules to set
     */
    public void setShowSubModules(boolean showSubModules) {
        this.showSubModules = showSubModules;
    }

}
