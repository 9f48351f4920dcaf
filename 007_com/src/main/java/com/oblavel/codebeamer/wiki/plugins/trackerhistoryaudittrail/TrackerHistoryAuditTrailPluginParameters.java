/*
 * Carries the plugin's resolved inputs (request, project, user, trackers, display flags, baselines
 * and sorting) to the audit service. The plugin fills every field through the constructor; the
 * setters allow later changes. equals and hashCode cover every field except request and
 * showPermissionChanges. Changing any covered field through a setter changes the hash code, so an
 * instance should not be changed while it is stored in a hash-based collection.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator.SortingType;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TrackerHistoryAuditTrailPluginParameters {
    /**
     * Not part of equals or hashCode, so two instances built from different requests can be equal.
     */
    private HttpServletRequest request;
    private ProjectDto project;
    private UserDto user;
    /**
     * The list reference is stored as given. Equality compares it element by element and in order.
     */
    private List<TrackerDto> trackers;
    private boolean showFieldChanges;
    private boolean showWorkflowChanges;
    private boolean showTransitionDiagrams;
    private boolean showHiddenTrackers;
    private boolean showBaselineEntries;
    private boolean showPermissions;
    private ArtifactDto startBaseline;
    private ArtifactDto endBaseline;
    /**
     * This is separate from showTransitionDiagrams; the plugin sets it from the export-mode flag.
     */
    private boolean includeTransitionDiagrams;
    /**
     * This is the only flag that neither equals nor hashCode reads.
     */
    private boolean showPermissionChanges;
    private SortingType trackerListSorting;

    /**
     * showPermissionChanges comes between showPermissions and startBaseline, and
     * includeTransitionDiagrams comes after endBaseline. Several booleans sit next to each other,
     * so swapping two of them still compiles.
     */
    public TrackerHistoryAuditTrailPluginParameters(HttpServletRequest request, ProjectDto project,
            UserDto user, List<TrackerDto> trackers, boolean showFieldChanges,
            boolean showWorkflowChanges, boolean showTransitionDiagrams,
            boolean showHiddenTrackers, boolean showBaselineEntries,
            boolean showPermissions, boolean showPermissionChanges, ArtifactDto startBaseline, ArtifactDto endBaseline,
            boolean includeTransitionDiagrams, SortingType trackerListSorting) {
        super();
        this.request = request;
        this.project = project;
        this.user = user;
        this.trackers = trackers;
        this.showFieldChanges = showFieldChanges;
        this.showWorkflowChanges = showWorkflowChanges;
        this.showTransitionDiagrams = showTransitionDiagrams;
        this.showHiddenTrackers = showHiddenTrackers;
        this.showBaselineEntries = showBaselineEntries;
        this.showPermissions = showPermissions;
        this.startBaseline = startBaseline;
        this.endBaseline = endBaseline;
        this.includeTransitionDiagrams = includeTransitionDiagrams;
        this.trackerListSorting = trackerListSorting;
        this.showPermissionChanges = showPermissionChanges;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public ProjectDto getProject() {
        return project;
    }

    public void setProject(ProjectDto project) {
        this.project = project;
    }

    public UserDto getUser() {
        return user;
    }

    public void setUser(UserDto user) {
        this.user = user;
    }

    public List<TrackerDto> getTrackers() {
        return trackers;
    }

    /**
     * This replaces the list used by equals and hashCode.
     */
    public void setTrackers(List<TrackerDto> trackers) {
        this.trackers = trackers;
    }

    public boolean isShowFieldChanges() {
        return showFieldChanges;
    }

    public void setShowFieldChanges(boolean showFieldChanges) {
        this.showFieldChanges = showFieldChanges;
    }

    public boolean isShowWorkflowChanges() {
        return showWorkflowChanges;
    }

    public void setShowWorkflowChanges(boolean showWorkflowChanges) {
        this.showWorkflowChanges = showWorkflowChanges;
    }

    public boolean isShowTransitionDiagrams() {
        return showTransitionDiagrams;
    }

    public void setShowTransitionDiagrams(boolean showTransitionDiagrams) {
        this.showTransitionDiagrams = showTransitionDiagrams;
    }

    public boolean isShowHiddenTrackers() {
        return showHiddenTrackers;
    }

    public void setShowHiddenTrackers(boolean showHiddenTrackers) {
        this.showHiddenTrackers = showHiddenTrackers;
    }

    public boolean isShowBaselineEntries() {
        return showBaselineEntries;
    }

    public void setShowBaselineEntries(boolean showBaselineEntries) {
        this.showBaselineEntries = showBaselineEntries;
    }

    public boolean isShowPermissions() {
        return showPermissions;
    }

    public void setShowPermissions(boolean showPermissions) {
        this.showPermissions = showPermissions;
    }

    public ArtifactDto getStartBaseline() {
        return startBaseline;
    }

    public void setStartBaseline(ArtifactDto startBaseline) {
        this.startBaseline = startBaseline;
    }

    public ArtifactDto getEndBaseline() {
        return endBaseline;
    }

    public void setEndBaseline(ArtifactDto endBaseline) {
        this.endBaseline = endBaseline;
    }

    public boolean isIncludeTransitionDiagrams() {
        return includeTransitionDiagrams;
    }

    public void setIncludeTransitionDiagrams(boolean includeTransitionDiagrams) {
        this.includeTransitionDiagrams = includeTransitionDiagrams;
    }

    public SortingType getTrackerListSorting() {
        return trackerListSorting;
    }

    public void setTrackerListSorting(SortingType trackerListSorting) {
        this.trackerListSorting = trackerListSorting;
    }

    /**
     * Each step multiplies by 31 and adds the field's hash. Null fields add 0, and booleans add
     * 1231 or 1237, the same values Boolean.hashCode uses. For example, a null endBaseline gives
     * 31*1+0=31, and includeTransitionDiagrams=false then gives 31*31+1237=2198.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((endBaseline == null) ? 0 : endBaseline.hashCode());
        result = prime * result + (includeTransitionDiagrams ? 1231 : 1237);
        result = prime * result + ((project == null) ? 0 : project.hashCode());
        result = prime * result + (showBaselineEntries ? 1231 : 1237);
        result = prime * result + (showFieldChanges ? 1231 : 1237);
        result = prime * result + (showHiddenTrackers ? 1231 : 1237);
        result = prime * result + (showPermissions ? 1231 : 1237);
        result = prime * result + (showTransitionDiagrams ? 1231 : 1237);
        result = prime * result + (showWorkflowChanges ? 1231 : 1237);
        result = prime * result + ((startBaseline == null) ? 0 : startBaseline.hashCode());
        // An enum's hashCode is identity-based, so this value can differ between JVM runs,
        // although it stays the same within one run.
        result = prime * result + ((trackerListSorting == null) ? 0 : trackerListSorting.hashCode());
        result = prime * result + ((trackers == null) ? 0 : trackers.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TrackerHistoryAuditTrailPluginParameters other = (TrackerHistoryAuditTrailPluginParameters)obj;
        if (endBaseline == null) {
            if (other.endBaseline != null)
                return false;
        } else if (!endBaseline.equals(other.endBaseline))
            return false;
        if (includeTransitionDiagrams != other.includeTransitionDiagrams)
            return false;
        if (project == null) {
            if (other.project != null)
                return false;
        } else if (!project.equals(other.project))
            return false;
        if (showBaselineEntries != other.showBaselineEntries)
            return false;
        if (showFieldChanges != other.showFieldChanges)
            return false;
        if (showHiddenTrackers != other.showHiddenTrackers)
            return false;
        if (showPermissions != other.showPermissions)
            return false;
        if (showTransitionDiagrams != other.showTransitionDiagrams)
            return false;
        if (showWorkflowChanges != other.showWorkflowChanges)
            return false;
        if (startBaseline == null) {
            if (other.startBaseline != null)
                return false;
        } else if (!startBaseline.equals(other.startBaseline))
            return false;
        // Enum constants are singletons, so comparing references is enough here.
        if (trackerListSorting != other.trackerListSorting)
            return false;
        if (trackers == null) {
            if (other.trackers != null)
                return false;
        } else if (!trackers.equals(other.trackers))
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

    /**
     * This flag is left out of equals and hashCode, so it does not affect equality.
     */
    public boolean isShowPermissionChanges() {
        return showPermissionChanges;
    }

    public void setShowPermissionChanges(boolean showPermissionChanges) {
        this.showPermissionChanges = showPermissionChanges;
    }
}
