/*
 * Holds the filter and display settings of a test coverage view as a mutable bean that extends the
 * round-trip export command, with the constructor preselecting Excel export. Most list filters
 * start as the shared immutable empty list, so callers replace them through setters;
 * testRunReleases alone starts null and grows through addTestRunRelease. The date range is kept as
 * raw text and parsed elsewhere by CoverageFormValidator with the user's settings. equals and
 * hashCode agree on one subset of fields plus the inherited view id, so forms that differ only in
 * display flags compare equal.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class CoverageForm extends RoundtripExportCommand implements Cloneable {

    public static final String ANY = "any";

    public static enum TestStability {
        All,
        Stable,
        Unstable
    }

    /**
     * Requirement filter choices, each tied to one CoverageStatus except Covered, which carries
     * null because it stands for no single status; code reading getCovergaeStatus must handle that
     * null.
     */
    public static enum CoverageStatusOption {
        Covered(null),
        NotCovered(CoverageStatus.NotCovered),
        Failed(CoverageStatus.Failed),
        Passed(CoverageStatus.Passed),
        PartlyPassed(CoverageStatus.PartlyPassed),
        Blocked(CoverageStatus.Blocked),
        Incomplete(CoverageStatus.Incomplete);

        private CoverageStatus status;

        private CoverageStatusOption(CoverageStatus status) {
            this.status = status;
        }

        /**
         * Returns null for Covered and the matching CoverageStatus for every other constant, e.g.
         * Failed gives CoverageStatus.Failed.
         */
        public CoverageStatus getCovergaeStatus() {
            return status;
        }
    }

    /**
     * Starts null, unlike the other list filters, so readers must null-check it;
     * getTestRunReleasesAsString and addTestRunRelease both handle the null case.
     */
    private List<Integer> testRunReleases;

    /**
     * Collections.emptyList() is immutable and shared, so this and the other defaulted lists must
     * be replaced through their setter, never added to.
     */
    private List<Integer> requirementReleases = Collections.emptyList();

    private List<Integer> configurationIds = Collections.emptyList();

    private CoverageStatusOption filterRequirementsByCoverage;

    private List<String> requirementStatuses = Collections.emptyList();

    private String lastRunTo;

    private String lastRunFrom;

    private List<Integer> assigneeIds = Collections.emptyList();

    private TestStability testStability = TestStability.All;

    private String build;

    /**
     * Defaults to 1 on a new form; being an Integer it can still be set to null, which equals and
     * hashCode treat as a distinct value.
     */
    private Integer recentRuns = 1;

    /**
     * Display-only flag that takes no part in equals or hashCode.
     */
    private boolean showColors;

    private List<Integer> filterTrackerIds = Collections.emptyList();

    /**
     * Kept out of equals and hashCode, so two forms that differ only in this flag are still equal.
     */
    private boolean combineWithOr;

    private Integer testRunViewId;

    private boolean hideIncomplete;

    private List<String> testCaseTypes = Collections.emptyList();

    private int startingLevel;

    /**
     * Every new form starts as an Excel export; callers can still change the kind through the
     * inherited setter.
     */
    public CoverageForm() {
        setExportKind(ExportKind.excelExport);
    }

    public CoverageStatusOption getFilterRequirementsByCoverage() {
        return filterRequirementsByCoverage;
    }

    public void setFilterRequirementsByCoverage(CoverageStatusOption filterRequirementsByCoverage) {
        this.filterRequirementsByCoverage = filterRequirementsByCoverage;
    }

    public List<Integer> getTestRunReleases() {
        return testRunReleases;
    }

    public void setTestRunReleases(List<Integer> testRunReleases) {
        this.testRunReleases = testRunReleases;
    }

    public String getTestRunReleasesAsString() {
        // Joins the ids with commas, e.g. [3, 7] becomes "3,7"; a null list yields null rather
        // than an empty string.
        return testRunReleases != null ? StringUtils.join(testRunReleases, ',') : null;
    }

    /**
     * Creates a mutable ArrayList on first use so the first call works on a fresh form; a list
     * supplied through setTestRunReleases must itself be modifiable for later adds to succeed.
     */
    public void addTestRunRelease(Integer releaseId) {
        if (testRunReleases == null) {
            testRunReleases = new ArrayList<>();
        }
        testRunReleases.add(releaseId);
    }

    public List<Integer> getRequirementReleases() {
        return requirementReleases;
    }

    public void setRequirementReleases(List<Integer> requirementRelease) {
        this.requirementReleases = requirementRelease;
    }

    public List<Integer> getConfigurationIds() {
        return configurationIds;
    }

    public void setConfigurationIds(List<Integer> configurationIds) {
        this.configurationIds = configurationIds;
    }

    public List<String> getRequirementStatuses() {
        return requirementStatuses;
    }

    public void setRequirementStatuses(List<String> statusIds) {
        this.requirementStatuses = statusIds;
    }

    public String getLastRunTo() {
        return lastRunTo;
    }

    public void setLastRunTo(String lastRunTo) {
        this.lastRunTo = lastRunTo;
    }

    public String getLastRunFrom() {
        return lastRunFrom;
    }

    public void setLastRunFrom(String lastRunFrom) {
        this.lastRunFrom = lastRunFrom;
    }

    public Integer getRecentRuns() {
        return recentRuns;
    }

    public void setRecentRuns(Integer recentRuns) {
        this.recentRuns = recentRuns;
    }

    public List<Integer> getAssigneeIds() {
        return assigneeIds;
    }

    public void setAssigneeIds(List<Integer> assigneeIds) {
        this.assigneeIds = assigneeIds;
    }

    @Override
    public String toString() {
        // Reads the fields reflectively, so new fields show up in the output without touching this
        // method.
        return ReflectionToStringBuilder.toString(this);
    }

    public TestStability getTestStability() {
        return testStability;
    }

    public void setTestStability(TestStability testStability) {
        this.testStability = testStability;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((assigneeIds == null) ? 0 : assigneeIds.hashCode());
        result = prime * result + ((configurationIds == null) ? 0 : configurationIds.hashCode());
        result = prime * result + ((filterRequirementsByCoverage == null) ? 0 : filterRequirementsByCoverage.hashCode());
        result = prime * result + ((lastRunFrom == null) ? 0 : lastRunFrom.hashCode());
        result = prime * result + ((lastRunTo == null) ? 0 : lastRunTo.hashCode());
        result = prime * result + ((recentRuns == null) ? 0 : recentRuns.hashCode());
        result = prime * result + ((requirementReleases == null) ? 0 : requirementReleases.hashCode());
        result = prime * result + ((requirementStatuses == null) ? 0 : requirementStatuses.hashCode());
        result = prime * result + ((testRunReleases == null) ? 0 : testRunReleases.hashCode());
        result = prime * result + ((testStability == null) ? 0 : testStability.hashCode());
        // The view id comes from the inherited getter, so two forms with the same filters but
        // different views hash apart.
        result = prime * result + ((getViewId() == null) ? 0 : getViewId().hashCode());
        result = prime * result + ((build == null) ? 0 : build.hashCode());
        result = prime * result + ((filterTrackerIds == null) ? 0 : filterTrackerIds.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CoverageForm other = (CoverageForm) obj;
        if (assigneeIds == null) {
            if (other.assigneeIds != null) {
                return false;
            }
        } else if (!assigneeIds.equals(other.assigneeIds)) {
            return false;
        }
        if (configurationIds == null) {
            if (other.configurationIds != null) {
                return false;
            }
        } else if (!configurationIds.equals(other.configurationIds)) {
            return false;
        }
        // Enum fields are compared by identity, which also covers the case where both are null.
        if (filterRequirementsByCoverage != other.filterRequirementsByCoverage) {
            return false;
        }
        if (lastRunFrom == null) {
            if (other.lastRunFrom != null) {
                return false;
            }
        } else if (!lastRunFrom.equals(other.lastRunFrom)) {
            return false;
        }
        if (lastRunTo == null) {
            if (other.lastRunTo != null) {
                return false;
            }
        } else if (!lastRunTo.equals(other.lastRunTo)) {
            return false;
        }
        if (recentRuns == null) {
            if (other.recentRuns != null) {
                return false;
            }
        } else if (!recentRuns.equals(other.recentRuns)) {
            return false;
        }
        if (requirementReleases == null) {
            if (other.requirementReleases != null) {
                return false;
            }
        } else if (!requirementReleases.equals(other.requirementReleases)) {
            return false;
        }
        if (requirementStatuses == null) {
            if (other.requirementStatuses != null) {
                return false;
            }
        } else if (!requirementStatuses.equals(other.requirementStatuses)) {
            return false;
        }
        if (testRunReleases == null) {
            if (other.testRunReleases != null) {
                return false;
            }
        } else if (!testRunReleases.equals(other.testRunReleases)) {
            return false;
        }
        if (testStability != other.testStability) {
            return false;
        }
        // Uses the inherited view id, the only superclass value that takes part in equality.
        if (getViewId() == null) {
            if (other.getViewId() != null) {
                return false;
            }
        } else if (!getViewId().equals(other.getViewId())) {
            return false;
        }
        if (build == null) {
            if (other.build != null) {
                return false;
            }
        } else if (!build.equals(other.build)) {
            return false;
        }
        if (filterTrackerIds == null) {
            if (other.filterTrackerIds != null) {
                return false;
            }
        } else if (!filterTrackerIds.equals(other.filterTrackerIds)) {
            return false;
        }
        return true;
    }

    public boolean isShowColors() {
        return showColors;
    }

    public void setShowColors(boolean showColors) {
        this.showColors = showColors;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public List<Integer> getFilterTrackerIds() {
        return filterTrackerIds;
    }

    public void setFilterTrackerIds(List<Integer> filterTrackerIds) {
        this.filterTrackerIds = filterTrackerIds;
    }

    public boolean isCombineWithOr() {
        return combineWithOr;
    }

    public void setCombineWithOr(boolean combineWithOr) {
        this.combineWithOr = combineWithOr;
    }

    public Integer getTestRunViewId() {
        return testRunViewId;
    }

    public void setTestRunViewId(Integer testRunViewId) {
        this.testRunViewId = testRunViewId;
    }

    public boolean isHideIncomplete() {
        return hideIncomplete;
    }

    public void setHideIncomplete(boolean hideIncomplete) {
        this.hideIncomplete = hideIncomplete;
    }

    public List<String> getTestCaseTypes() {
        return testCaseTypes;
    }

    public void setTestCaseTypes(List<String> testCaseTypes) {
        this.testCaseTypes = testCaseTypes;
    }

    public int getStartingLevel() {
        return startingLevel;
    }

    public void setStartingLevel(int startingLevel) {
        this.startingLevel = startingLevel;
    }
}
