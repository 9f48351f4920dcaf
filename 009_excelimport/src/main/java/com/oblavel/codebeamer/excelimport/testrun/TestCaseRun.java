/*
 * Holds one test case run within ImportData: its id, an ordered list of steps and a conclusion
 * string. In XML the steps sit in a testCaseRunSteps element with one testCaseRunStep child each.
 * Equality and hashing cover all three fields.
 */
package com.oblavel.codebeamer.excelimport.testrun;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TestCaseRun {

    /**
     * Integer rather than int, so a run without an id stays null instead of becoming zero.
     */
    private Integer testCaseRunId;

    @JacksonXmlElementWrapper(localName = "testCaseRunSteps")
    @JacksonXmlProperty(localName = "testCaseRunStep")
    private List<TestCaseRunStep> testCaseRunSteps = new ArrayList<>();

    private String conclusion;

    public Integer getTestCaseRunId() {
        return testCaseRunId;
    }

    public void setTestCaseRunId(final Integer testCaseRunId) {
        this.testCaseRunId = testCaseRunId;
    }

    /**
     * Returns the live list, so changes made by the caller show up in equals, hashCode and
     * toString.
     */
    public List<TestCaseRunStep> getTestCaseRunSteps() {
        return testCaseRunSteps;
    }

    public void setTestCaseRunSteps(final List<TestCaseRunStep> testCaseRunSteps) {
        this.testCaseRunSteps = testCaseRunSteps;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(final String conclusion) {
        this.conclusion = conclusion;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TestCaseRun)) {
            return false;
        }

        final TestCaseRun that = (TestCaseRun) o;

        // Step order counts: the same steps in another order make two runs unequal.
        return Objects.equals(testCaseRunId, that.testCaseRunId)
                && Objects.equals(testCaseRunSteps, that.testCaseRunSteps)
                && Objects.equals(conclusion, that.conclusion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(testCaseRunId, testCaseRunSteps, conclusion);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("testCaseRunId", testCaseRunId)
                .add("testCaseRunSteps", testCaseRunSteps)
                .add("conclusion", conclusion)
                .toString();
    }
}
