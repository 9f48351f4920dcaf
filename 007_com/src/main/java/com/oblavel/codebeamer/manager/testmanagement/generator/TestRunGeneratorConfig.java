/*
 * Holds options for test run generation. The resolver, filter and accepted-only setters return
 * this so calls can be chained, while the two skip setters return nothing and must be separate
 * statements. Defaults are a filter accepting every test case, null for the accepted-only flag,
 * creation enabled and folders and information skipped.
 */
package com.oblavel.codebeamer.manager.testmanagement.generator;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ITestParametersResolver;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A little value class for test generation.
 * 
 */
public class TestRunGeneratorConfig {
    private ITestParametersResolver parametersResolver;

    /**
     * Never null: both the initializer and the setter fall back to the always-true predicate.
     */
    private Predicate<TestCase> testCasesFilter = Predicates.alwaysTrue();

    /**
     * Three-state Boolean whose null default is returned unchanged by the getter.
     */
    private Boolean runOnlyAcceptedTestCases = null;

    private boolean skipCreation = false;
    private boolean skipFolderAndInformation = true;

    public ITestParametersResolver getParametersResolver() {
        return parametersResolver;
    }
    public TestRunGeneratorConfig setParametersResolver(ITestParametersResolver parametersResolver) {
        this.parametersResolver = parametersResolver;
        return this;
    }
    public Predicate<TestCase> getTestCasesFilter() {
        return testCasesFilter;
    }
    public TestRunGeneratorConfig setTestCasesFilter(Predicate<TestCase> testCasesFilter) {
        // A null filter is replaced with an always-true predicate, so getTestCasesFilter never
        // returns null.
        if(testCasesFilter == null) testCasesFilter = Predicates.alwaysTrue();
        this.testCasesFilter = testCasesFilter;
        return this;
    }
    public Boolean getRunOnlyAcceptedTestCases() {
        return runOnlyAcceptedTestCases;
    }
    public TestRunGeneratorConfig setRunOnlyAcceptedTestCases(Boolean runOnlyAcceptedTestCases) {
        this.runOnlyAcceptedTestCases = runOnlyAcceptedTestCases;
        return this;
    }
    public boolean isSkipCreation() {
        return skipCreation;
    }

    /** Do not create the test set runs */
    public void setSkipCreation(boolean skipCreation) {
        this.skipCreation = skipCreation;
    }
    public boolean isSkipFolderAndInformation() {
        return skipFolderAndInformation;
    }
    public void setSkipFolderAndInformation(boolean skipFolderAndInformation) {
        this.skipFolderAndInformation = skipFolderAndInformation;
    }
    @Override
    public String toString() {
        // Reflection prints every field, including the resolver and the predicate objects.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
