package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Test Managment related configuration.
 * <p>
 * You can set it up using the following sample configuration entries:
 * <pre>
 * "testManagement": {
 *     "testSetAllowDuplicates": false,
 *     "rerunClearsResults": true,
 *     ...
 * }
 * </pre>
 */
public class TestManagementConfig {
    private final static Logger log = Logger.getLogger(TestManagementConfig.class);

    private static final String TAG_NAME = "testManagement";

    /*
     * Test set editor related settings
     */
    /** if true allow to add same test case to the test set twice*/
    private boolean testSetAllowDuplicates = true;

    /**
     * Read through isForceCopyOnReRun; it has no field comment of its own.
     */
    private boolean forceCopyOnReRun = true;
    
    /** should we allow to update actual time and timer of test run items*/
    private boolean allowTiming = true;
    /** Whether timing should be stopped while reporting a bug. */
    private boolean stopTimerWhileRepotingBug = false;

    /** when changing script command, copy/update the expected result from test case*/
    private boolean autoCopyExpectedResults = true;

    /** Users are not able to rename any system field like Name, Step, etc when this flag is true */
    private boolean disableEditingBuiltInFieldsName = true;
    
    /** Whether only accepted test cases are run. */
    private boolean runOnlyAcceptedTestCases = true;

    /** Whether a separate test run is created for each test case. */
    private boolean createTestRunForEachTestCase = false;

    /** we need this one to include testcases from TestSet recursively.*/
    private boolean includeTestsRecursively = false;

    /**
     * Read through the matching isTestRunnerShows getters.
     */
    private boolean testRunnerShowsBlock = true;
    private boolean testRunnerShowsEndRun = true;

    /** Attachments larger than this are not copied to test runs. */
    private int maxAttachmentSizeToCopyToTestRuns = 10000000;

    /**
     * Clear all the artifacts, when test start a test run item again, or not.
     */
    private boolean rerunClearsResults = true;


    public TestManagementConfig() {
    }

    /**
     * Fills the fields from the "testManagement" section of the given configuration. Any failure
     * is rethrown unchecked, so a bad entry stops construction.
     */
    public TestManagementConfig(Configuration config) {
        try {
            new PropertyInjectorConfig(config, TAG_NAME, this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isTestSetAllowDuplicates() {
        return testSetAllowDuplicates;
    }

    public void setTestSetAllowDuplicates(boolean testSetAllowDuplicates) {
        this.testSetAllowDuplicates = testSetAllowDuplicates;
    }

    public void setForceCopyOnReRun(boolean forceCopyOnReRun) {
        this.forceCopyOnReRun = forceCopyOnReRun;
    }

    public boolean isForceCopyOnReRun() {
        return this.forceCopyOnReRun;
    }

    public boolean isAllowTiming() {
        return allowTiming;
    }

    public void setAllowTiming(boolean allowTiming) {
        this.allowTiming = allowTiming;
    }

    public boolean isStopTimerWhileRepotingBug() {
        return stopTimerWhileRepotingBug;
    }

    public void setStopTimerWhileRepotingBug(boolean stopTimerWhileRepotingBug) {
        this.stopTimerWhileRepotingBug = stopTimerWhileRepotingBug;
    }

    public boolean isAutoCopyExpectedResults() {
        return autoCopyExpectedResults;
    }

    public void setAutoCopyExpectedResults(boolean autoCopyExpectedResults) {
        this.autoCopyExpectedResults = autoCopyExpectedResults;
    }

    public void setDisableEditingBuiltInFieldsName(boolean disableEditingBuiltInFieldsName) {
        this.disableEditingBuiltInFieldsName = disableEditingBuiltInFieldsName;
    }

    public boolean isDisableEditingBuiltInFieldsName() {
        return disableEditingBuiltInFieldsName;
    }

    public boolean isRunOnlyAcceptedTestCases() {
        return runOnlyAcceptedTestCases;
    }

    public void setRunOnlyAcceptedTestCases(boolean runOnlyAcceptedTestCases) {
        this.runOnlyAcceptedTestCases = runOnlyAcceptedTestCases;
    }

    public boolean isCreateTestRunForEachTestCase() {
        return createTestRunForEachTestCase;
    }

    public void setCreateTestRunForEachTestCase(boolean createTestRunForEachTestCase) {
        this.createTestRunForEachTestCase = createTestRunForEachTestCase;
    }

    public boolean isIncludeTestsRecursively() {
        return includeTestsRecursively;
    }

    public void setIncludeTestsRecursively(boolean includeTestsRecursively) {
		this.includeTestsRecursively = includeTestsRecursively;
	}

	public boolean isTestRunnerShowsBlock() {
        return testRunnerShowsBlock;
    }

    public void setTestRunnerShowsBlock(boolean testRunnerShowsBlock) {
        this.testRunnerShowsBlock = testRunnerShowsBlock;
    }

    public boolean isTestRunnerShowsEndRun() {
        return testRunnerShowsEndRun;
    }

    public void setTestRunnerShowsEndRun(boolean testRunnerShowsEndRun) {
        this.testRunnerShowsEndRun = testRunnerShowsEndRun;
    }

    public int getMaxAttachmentSizeToCopyToTestRuns() {
        return maxAttachmentSizeToCopyToTestRuns;
    }

    public void setMaxAttachmentSizeToCopyToTestRuns(int maxAttachmentSizeToCopyToTestRuns) {
        this.maxAttachmentSizeToCopyToTestRuns = maxAttachmentSizeToCopyToTestRuns;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    public boolean isRerunClearsResults() {
        return rerunClearsResults;
    }

    /**
     * Returns this so it can be chained, unlike the other setters.
     */
    public TestManagementConfig setRerunClearsResults(boolean rerunClearsResults) {
        this.rerunClearsResults = rerunClearsResults;
        return this;
    }

    /**
     * Captures the limit when the predicate is created, so later calls to
     * setMaxAttachmentSizeToCopyToTestRuns do not change predicates that already exist.
     */
    public Predicate<ArtifactDto> createTestRunAttachmentToCopyPredicate() {
        return new Predicate<ArtifactDto>() {

            final long MAX_SIZE_TO_COPY = getMaxAttachmentSizeToCopyToTestRuns();

            @Override
            public boolean apply(ArtifactDto art) {
                boolean copyAttachment = true;
                // A missing file size counts as 0, so such attachments are always copied.
                long size = art.getFileSize() == null ? 0 : art.getFileSize();
                // The limit is inclusive: an attachment of exactly 10,000,000 bytes is copied, and
                // one of 10,000,001 bytes is not.
                if (size > MAX_SIZE_TO_COPY) {
                    if (log.isDebugEnabled()) {
                        log.debug("Big attachment " + art + ", size: " + size + " larger than " + MAX_SIZE_TO_COPY + " is not copied");
                    }

                    copyAttachment = false;
                }
                return copyAttachment;
            }
        };
    }
}
