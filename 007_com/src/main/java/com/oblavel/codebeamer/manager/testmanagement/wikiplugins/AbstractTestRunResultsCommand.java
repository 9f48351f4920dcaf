package com.oblavel.codebeamer.manager.testmanagement.wikiplugins;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Command backing object of the test run results plugins
 */
public class AbstractTestRunResultsCommand {

    private Integer testRunId = null;

    private boolean export = false;

    /** To filter by certain result */
    private String testRunResult = null;

    /** Page numbers start by 1, negative means showing all */
    private int page = 1;

    /** number of elements shown on one page */
    private int pageSize = 100;
    /** number of matching leaf test runs */
    private int numTestCases = 0;
    private int totalNumOfTestCases = 0;
    /** to filter tests by text found in the test run or its referenced test-cases */
    private String filterText;

    public void setExport(boolean export) {
        this.export = export;
    }

    public boolean isExport() {
        return export;
    }

    public Integer getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(Integer testRunId) {
        this.testRunId = testRunId;
    }

    public String getTestRunResult() {
        return testRunResult;
    }

    public void setTestRunResult(String testRunResult) {
        this.testRunResult = testRunResult;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Only page values of -2 or below mean "show all" here. Paging in the plugin already shows
     * everything for any negative page, so -1 is treated differently by the two.
     */
    public boolean isShowingAll() {
        return page <= -2;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getNumTestCases() {
        return numTestCases;
    }

    public AbstractTestRunResultsCommand setNumTestCases(int numTestCases) {
        this.numTestCases = numTestCases;
        return this;
    }

    /**
     * Example: 250 matching cases with pageSize 100 gives ceil(2.5) = 3 pages. A pageSize of 0
     * divides a double by zero, so the result is not a meaningful page count.
     */
    public int getNumPages() {
        return (int) Math.ceil(((double) numTestCases / this.getPageSize()));
    }

    public String getFilterText() {
        return filterText;
    }

    public AbstractTestRunResultsCommand setFilterText(String filterText) {
        this.filterText = filterText;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Total number of all leaf test-cases in the subtree, regardless of the filters.
     */
    public int getTotalNumOfTestCases() {
        return totalNumOfTestCases;
    }

    public void setTotalNumOfTestCases(int totalNumOfTestCases) {
        this.totalNumOfTestCases = totalNumOfTestCases;
    }

}
