/*
 * Holds the data for one test run import: the run id, a list of Header entries and a list of
 * TestCaseRun entries. The Jackson XML annotations wrap each list in a plural element holding
 * singular children, so headers become a headers element containing header elements. Equality and
 * hashing cover all three fields.
 */
package com.oblavel.codebeamer.excelimport.testrun;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class ImportData {

    private Integer testRunId;

    /**
     * Both lists start out empty rather than null, so callers can add to them without a check, but
     * the setters store whatever they are given, null included.
     */
    @JacksonXmlElementWrapper(localName = "headers")
    @JacksonXmlProperty(localName = "header")
    private List<Header> headers = new ArrayList<>();

    @JacksonXmlElementWrapper(localName = "testCaseRuns")
    @JacksonXmlProperty(localName = "testCaseRun")
    private List<TestCaseRun> testCaseRuns = new ArrayList<>();

    public ImportData() {
        // Empty object used for deserialization
    }

    /**
     * Only the id is set here; both lists stay empty.
     */
    public ImportData(final Integer testRunId) {
        this.testRunId = testRunId;
    }

    public Integer getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(final Integer testRunId) {
        this.testRunId = testRunId;
    }

    /**
     * Returns the live list, so adding to it changes this object's equality and hash.
     */
    public List<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(final List<Header> headers) {
        this.headers = headers;
    }

    public List<TestCaseRun> getTestCaseRuns() {
        return testCaseRuns;
    }

    public void setTestCaseRuns(final List<TestCaseRun> testCaseRuns) {
        this.testCaseRuns = testCaseRuns;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ImportData)) {
            return false;
        }

        final ImportData that = (ImportData) o;

        // List equality depends on order, so the same headers or runs in a different order make
        // the objects unequal.
        return (Objects.equals(testRunId, that.testRunId)) &&
                Objects.equals(headers, that.headers) &&
                Objects.equals(testCaseRuns, that.testCaseRuns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(testRunId, headers, testCaseRuns);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("testRunId", testRunId)
                .add("headers", headers)
                .add("testCaseRuns", testCaseRuns)
                .toString();
    }
}
