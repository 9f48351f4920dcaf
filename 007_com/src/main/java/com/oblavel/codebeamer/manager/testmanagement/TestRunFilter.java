/*
 * Turns a filter name into a Guava predicate over TestRun. Each constant returns one predicate
 * from TestRun, and createFilter falls back to accepting every run when the name is blank or
 * unknown.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public enum TestRunFilter {
    remaining {
        @Override
        protected Predicate<TestRun> getFilterPredicate() {
            return TestRun.RemainingLeafTestRunsPredicate;
        }
    },
    executed {
        @Override
        protected Predicate<TestRun> getFilterPredicate() {
            return TestRun.ExecutedLeafTestRunsPredicate;
        }
    },
    passed {
        @Override
        protected Predicate<TestRun> getFilterPredicate() {
            return TestRun.hasResultPredicate(TestRun.TestRunResult.PASSED);
        }
    },
    failed {
        @Override
        protected Predicate<TestRun> getFilterPredicate() {
            return TestRun.hasResultPredicate(TestRun.TestRunResult.FAILED);
        }
    },
    blocked {
        @Override
        protected Predicate<TestRun> getFilterPredicate() {
            return TestRun.hasResultPredicate(TestRun.TestRunResult.BLOCKED);
        }
    };

    private static final Logger logger = Logger.getLogger(TestRunFilter.class);

    protected abstract Predicate<TestRun> getFilterPredicate();

    /**
     * valueOf matches the constant name exactly and case-sensitively, so "passed" selects passed
     * runs while "PASSED" throws, is logged and ignored. In that case, as for null or blank input,
     * the result accepts every run.
     */
    public static Predicate<TestRun> createFilter(String lTestRunResult) {
        Predicate<TestRun> filter = Predicates.alwaysTrue();
        if (!StringUtils.isBlank(lTestRunResult)) {
            try {
                final TestRunFilter filterEnum = valueOf(lTestRunResult);
                filter = filterEnum.getFilterPredicate();
            } catch (Throwable ex) {
                logger.warn("Ignoring filter, can not parse:" + lTestRunResult, ex);
            }
        }
        return filter;
    }
}
