/*
 * Carries what is needed to save one test case run: the user, the submitted result parameters, the
 * parent test set run, and a TestCaseRunContext holding the test case, its run, parameters and
 * cursor. The getters read straight from that context. prepareTestCaseRun builds the run through
 * TestRunManager, writes the submitted results into it and stores it back into the context.
 */
package com.oblavel.codebeamer.manager;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TestRunManager.TestResultParams;
import com.oblavel.codebeamer.manager.testmanagement.Cursor;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunHierarchyModel.TestCaseRunContext;
import com.oblavel.codebeamer.manager.testmanagement.TestStepWithResult;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.DoNotRewriteJustAttachedFiles;

import java.text.ParseException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class SaveTestCaseRunParameters {
    private static final Logger logger = Logger.getLogger(SaveTestCaseRunParameters.class);

    public UserDto user;
    /**
     * Default that the constructors replace with the params they are given.
     */
    public TestResultParams testResultParams = new TestResultParams();
    /**
     * Set by neither constructor; callers assign it before prepareTestCaseRun, which passes it on
     * as the parent run.
     */
    public TestRun testSetRun;

    private TestCaseRunContext testCaseRunContext = new TestCaseRunContext();

    public TestCaseRunContext getTestCaseRunContext() {
        return testCaseRunContext;
    }

    public SaveTestCaseRunParameters setTestCaseRunContext(TestCaseRunContext testCaseRunContext) {
        this.testCaseRunContext = testCaseRunContext;
        return this;
    }

    /**
     * Builds a fresh context from the separate parts, then delegates to the context-based
     * constructor.
     */
    public SaveTestCaseRunParameters(UserDto user, TestCase testCase, TestRun testCaseRun, TestResultParams testResultParams, TestParameters parameters, Cursor cursor) {
        this(user, testResultParams, new TestCaseRunContext().setTestCase(testCase).setTestCaseRun(testCaseRun).setAllParametersForTestCase(parameters).setCursor(cursor));

    }

    public SaveTestCaseRunParameters(UserDto user,  TestResultParams testResultParams, TestCaseRunContext testCaseRunContext) {
        this.user = user;
        this.testResultParams = testResultParams;
        setTestCaseRunContext(testCaseRunContext);
    }

    @Override
    public String toString() {
        return "SaveTestCaseRunParameters[" + getTestCase() + ", " + getCursor() + "]";
    }

    public TestCase getTestCase() {
        return testCaseRunContext.testCase;
    }

    public TestRun getTestCaseRun() {
        return testCaseRunContext.testCaseRun;
    }

    public TestParameters getParameters() {
        return testCaseRunContext.allParametersForTestCase;
    }

    public Cursor getCursor() {
        return testCaseRunContext.cursor;
    }

    public List<TrackerItemDto> getContainerTestSets() {
        return testCaseRunContext.containerTestSets;

    }

    /**
     * Reads from the cursor, so a cursor must be set first.
     */
    public String getParameterHash() {
        return testCaseRunContext.cursor.getParametersHash();
    }

    /**
     * Steps are filled in before writeToTestRun, so an empty submission still carries the test
     * case's steps. The prepared run then replaces the context's run, so getTestCaseRun returns it
     * afterwards.
     */
    public void prepareTestCaseRun(TestRunManager testRunManager, Integer editedTestRunId) throws ParseException {
        Cursor cursor = testCaseRunContext.cursor;

        TestCase testCase = testCaseRunContext.testCase;
        // Copies steps only when none were submitted and a test case exists; submitted steps are
        // kept as they are.
        if(CollectionUtils.isEmpty(testResultParams.stepsResults) && testCase != null){
            testResultParams.stepsResults = TestStepWithResult.createStepsFromTestCase(testCase);

            if (logger.isDebugEnabled()) {
                logger.debug("Copied Steps from TestCase " + testCase + " to TestRun. Steps:" + testResultParams.stepsResults);
            }
        }



        SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(testResultParams.request) ;
        TestRun testCaseRun = testRunManager.prepareTestCaseRunWithDefaults(editedTestRunId, user, testSetRun, testCase, resolver, cursor);

        testResultParams.writeToTestRun(testCaseRun, resolver, false);
        testCaseRunContext.testCaseRun = testCaseRun;

        testCaseRun.storeUsedParameters(testCase);

        HttpServletRequest request = testResultParams.request;
        // The predicate leaves links to files just attached in this upload conversation untouched;
        // other attachment links in the steps are rewritten against the test case's item.
        Predicate<String> rewritePredicate = new DoNotRewriteJustAttachedFiles(testResultParams.uploadConversationId, request);
        rewriteAttachmentLinksInSteps(request, testCase, testResultParams.stepsResults, rewritePredicate);
    }

    private static void rewriteAttachmentLinksInSteps(HttpServletRequest request, TestCase testCase, List<TestStepWithResult> stepsResults, Predicate<String> rewritePredicate) {
        // Returns before reading the test case, so a null or empty step list needs no test case.
        if (stepsResults == null || stepsResults.isEmpty()) {
            return;
        }

        TrackerItemDto testCaseIssue = testCase.getIssue();

        for (TestStepWithResult stepWithResult : stepsResults) {
            stepWithResult.rewriteAttachmentLinks(request, testCaseIssue, rewritePredicate);
        }
    }


}
