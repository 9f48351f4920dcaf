/*
 * Mutable form-binding bean for one test-run submission. It carries the per-step actual results
 * and verdicts as two flat arrays, plus navigation, time spent, the end-of-run status, result and
 * comment, reported bug ids, and parameter-selection data. Most members are plain accessors.
 * getSkippedParametersSet parses the comma-separated skippedParameters string, and
 * isSkippingParameters builds on that parse. readFromTestCase overwrites editedTestRunId,
 * conclusion and timeSpent from an existing TestRun, so calling it after binding replaces those
 * bound values.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.google.common.base.Splitter;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.util.CollectionUtils;

/**
 * Command object for data binding of a Test Run.
 */
public class TestRunnerCommand {

    private Integer task_id;

    /**
     * Starts as an empty array, so an unbound command reports zero entries instead of null. A
     * setter call can still replace it with null.
     */
    private String[] actualResults = new String[]{};	// does NOT belong to a run step, does contain them one after another

    /**
     * Same empty-array default as actualResults, so iterating an unbound command does nothing.
     */
    private TestRunResult[] stepResult = new TestRunResult[]{};	// does NOT belong to a run step, does contain them one after another

    /**
     * Defaults to an empty string, so callers comparing it see "" rather than null when no
     * navigation was posted.
     */
    private String navigation = "";

    private int timeSpent = 0;

    protected boolean onlyPending = true;

    private String uploadConversationId;

    /**
     * Comma-separated list of hashes, read through getSkippedParametersSet; null or blank means
     * nothing is skipped.
     */
    private String skippedParameters = null;

    private Integer index = null;

    private String selectedParametersHash = null;

    private Integer selectedTestCaseRunId = null;

    private TestRunStatus endRunStatus;

    private TestRunResult endRunResult;

    private String endRunComment;

    /**
     * The default is the shared immutable empty list, so calling add on it throws
     * UnsupportedOperationException. Replace it through the setter instead.
     */
    private List<Integer> reportedBugIds =  Collections.emptyList();

    private TestRunResult defaultResult;

    private Integer editedTestRunId;

    private String conclusion;

    private boolean pauseRun = false;

    private String missingParameterValues = null;

    public Integer getTask_id() {
        return task_id;
    }

    public void setTask_id(Integer task_id) {
        this.task_id = task_id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer idx) {
        this.index = idx;
    }

    public String getSelectedParametersHash() {
        return selectedParametersHash;
    }

    public void setSelectedParametersHash(String selectedParametersHash) {
        this.selectedParametersHash = selectedParametersHash;
    }

    public Integer getSelectedTestCaseRunId() {
        return selectedTestCaseRunId;
    }

    public void setSelectedTestCaseRunId(Integer selectedTestCaseRunId) {
        this.selectedTestCaseRunId = selectedTestCaseRunId;
    }

    public String[] getActualResults() {
        return actualResults;
    }

    public void setActualResults(String[] actualResults) {
        this.actualResults = actualResults;
    }

    public TestRunResult[] getStepResult() {
        return stepResult;
    }

    public void setStepResult(TestRunResult[] stepResult) {
        this.stepResult = stepResult;
    }

    public String getNavigation() {
        return navigation;
    }

    public void setNavigation(String navigation) {
        this.navigation = navigation;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
    }

    public TestRunStatus getEndRunStatus() {
        return endRunStatus;
    }

    public void setEndRunStatus(TestRunStatus endRunStatus) {
        this.endRunStatus = endRunStatus;
    }

    /**
     * @return Result value at the end of a Test Run, may be null.
     */
    public TestRunResult getEndRunResult()
    {
        return endRunResult;
    }

    public void setEndRunResult(TestRunResult endRunResult)
    {
        this.endRunResult = endRunResult;
    }

    public String getEndRunComment() {
        return endRunComment;
    }

    public void setEndRunComment(String endRunComment) {
        this.endRunComment = endRunComment;
    }

    public List<Integer> getReportedBugIds() {
        return reportedBugIds;
    }

    public void setReportedBugIds(List<Integer> reportedBugIds) {
        this.reportedBugIds = reportedBugIds;
    }

    @Override
    public String toString() {
        // Reflection picks up every field, including the arrays and the list, so new fields appear
        // in the debug output without further changes.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public String getUploadConversationId() {
        return uploadConversationId;
    }

    public void setUploadConversationId(String uploadConversationId) {
        this.uploadConversationId = uploadConversationId;
    }

    public TestRunResult getDefaultResult() {
        return defaultResult;
    }

    public void setDefaultResult(TestRunResult defaultResult) {
        this.defaultResult = defaultResult;
    }

    public String getSkippedParameters() {
        return skippedParameters;
    }

    public void setSkippedParameters(String skippedParameters) {
        this.skippedParameters = skippedParameters;
    }

    /**
     * Splits on commas, trims each piece and drops blank ones; for example "a, ,b,a" gives
     * {"a","b"}. Blank input returns the immutable empty set. Any other input builds a new HashSet
     * on each call, so changing the result never touches skippedParameters.
     */
    public Set<String> getSkippedParametersSet() {
        if (StringUtils.isBlank(skippedParameters)) {
            return Collections.<String>emptySet();
        }

        Set<String> skipped = new HashSet<String>();
        // Splitter keeps the empty strings between adjacent commas, which is why each piece is
        // trimmed and blank-checked before it is added.
        for (String hash : Splitter.on(",").split(skippedParameters)) {
            hash = hash.trim();
            if (!StringUtils.isBlank(hash)) {
                skipped.add(hash);
            }
        }
        return skipped;
    }

    public boolean isSkippingParameters() {
        // Parses the string again on every call, so it stays true to the current skippedParameters
        // value without caching.
        boolean skipParam = !CollectionUtils.isEmpty(getSkippedParametersSet());
        return skipParam;
    }

    public Integer getEditedTestRunId() {
        return editedTestRunId;
    }

    public void setEditedTestRunId(Integer editedTestRunId) {
        this.editedTestRunId = editedTestRunId;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    /**
     * editedTestRun and its delegate must be non-null. The conclusion text is resolved with a
     * message resolver obtained for this request.
     */
    public void readFromTestCase(TestRun editedTestRun, HttpServletRequest request) {
        setEditedTestRunId(editedTestRun.getDelegate().getId());
        SimpleMessageResolver msgResolver = SimpleMessageResolver.getInstance(request);
        setConclusion(editedTestRun.getConclusion(msgResolver));
        // The stored runtime replaces any timeSpent value that came from binding.
        setTimeSpent(editedTestRun.getRuntime());
    }

    public void setPauseRun(boolean pauseRun) {
        this.pauseRun = pauseRun;
    }

    public boolean isPauseRun() {
        return pauseRun;
    }

    public String getMissingParameterValues() {
        return missingParameterValues;
    }

    public void setMissingParameterValues(String missingParameterValues) {
        this.missingParameterValues = missingParameterValues;
    }

}
