package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Test set manager.
 */
public class TestSet extends AbstractTestSet {

	private static final Logger logger = Logger.getLogger(TestSet.class);

	@Autowired
	private TestRunManager testRunManager;

    /** Name of the Test-Cases label in the config. It <b>must</b> match with the layout's name. */
    public static final String TEST_CASES_FIELD_NAME = "Test Cases";

    public TestSet(TrackerItemDto issue, UserDto user, ApplicationContext ctx) {
        super(issue, user, ctx);
        setTestSetIssue(issue);
    }

    @Override
    public Boolean isSequential() {
        // Custom field 0 holds the flag as text; an unset field gives null rather than false.
        String value = getTestSetIssue().getCustomField(0);
        return value != null ? Boolean.valueOf(value) : null;
    }

    /** Accepting various argument set for adding of test-cases to test-set as content */
    public static class TestCaseSelection {
        private TrackerItemDto testCase;
        private boolean isActive = true;
        private boolean stopOnFailure = false;

        public TrackerItemDto getTestCase() {
            return testCase;
        }

        public TestCaseSelection setTestCase(TrackerItemDto testCase) {
            this.testCase = testCase;
            return this;
        }

        public boolean isActive() {
            return isActive;
        }

        public TestCaseSelection setActive(boolean isActive) {
            this.isActive = isActive;
            return this;
        }

        public boolean isStopOnFailure() {
            return stopOnFailure;
        }

        public TestCaseSelection setStopOnFailure(boolean stopOnFailure) {
            this.stopOnFailure = stopOnFailure;
            return this;
        }
    }

    /** Predicate for finding the 'Test Cases' table in the #TestSets layout */
    public static final Predicate<TrackerLayoutLabelDto> TEST_CASE_TABLE_FINDER = new Predicate<TrackerLayoutLabelDto>() {
        @Override
        public boolean apply(TrackerLayoutLabelDto input) {
            return TestSet.TEST_CASES_FIELD_NAME.equals(input.getLabel()) && input.isTable();
        }
    };

    private List<TrackerItemDto> getReferenceValue(final int fieldId) {
        // the tracker items referenced by the given field of the current test set
        final List<TrackerItemDto> result = new ArrayList<>();

        final TrackerLayoutLabelDto field = getLayout().getField(fieldId);
        if (field == null) {
            return result;
        }
        final Object rawValue = field.getValue(getTestSetIssue());
        if (rawValue == null) {
            return result;
        }
        if (rawValue instanceof List) {
            // Assumes a list value holds tracker items; the cast is unchecked.
            result.addAll((List<TrackerItemDto>) rawValue);
        } else if (rawValue instanceof String) {
            final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            // A string value is decoded into references, and only those that are tracker items are
            // kept.
            final List<? extends NamedDto> refs = resolver.decodeChoiceValues(field, String.valueOf(rawValue));
            for (final NamedDto ref : refs) {
                if (ref instanceof TrackerItemDto) {
                    result.add((TrackerItemDto) ref);
                }
            }
        }
        return result;
    }

    @Override
    public long getAverageRuntime(){
        final Map<Integer, List<TrackerItemDto>> testRunMap = testRunManager.findTestRuns(user, TrackerTypeDto.TESTSET, Collections.singleton(getTestSetIssue().getId()), null, null);
        // A test set without runs maps to an empty list rather than null.
        final List<TrackerItemDto> testRuns = testRunMap.containsKey(getTestSetIssue().getId()) ? testRunMap.get(getTestSetIssue().getId()) : Collections.<TrackerItemDto>emptyList();
        long sum = 0;
        int count = 0;
        for(final TrackerItemDto testRun : testRuns) {
            if(testRun.isClosed()) {
                final Long spentMillis = testRun.getSpentMillis();
                // Only closed runs with a positive spent time are counted, so open or unmeasured
                // runs do not pull the average down. For 1000 and 2001 ms the result is
                // round(1500.5) = 1501.
                if(spentMillis != null && spentMillis.longValue() > 0) {
                    sum += spentMillis;
                    ++count;
                }
            }
        }
        if(sum > 0 && count > 0){
            return Math.round((double) sum / count);
        }
        return 0;
    }

    /**
     * @return a list of test configurations that are associated with the current test set
     */
	@Override
	public List<TrackerItemDto> getPossibleTestConfigurations() {
		// Field 16 is used for the test configuration references, as the method documentation
		// says.
		return getReferenceValue(16);
	}

    /**
     * @return a list of releases that are associated with the current test set
     */
    @Override
    public List<TrackerItemDto> getPossibleReleases() {
        return getReferenceValue(TrackerLayoutLabelDto.getChoiceFieldId(0));
    }

    /** Gathers the used parameter-names of the given test-cases.
     *
     * @param testCases the test-cases whose parameters are collected
     * @return the parameter names (the union of the used parameters in all test-cases), each mapped to the
     *      test-cases using it
     */
    public static Map<String, List<TrackerItemDto>> collectUsedParameters(Collection<TestCase> testCases, ApplicationContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("Collecting test-case's parameters:" + testCases);
        }

        // A TreeMap returns the parameter names in sorted order.
        Map<String, List<TrackerItemDto>> usedParameters = new TreeMap<String, List<TrackerItemDto>>();

        for (TestCase testCase : testCases) {
            Set<String> parameterNames = testCase.getUsedParameterNames();
            if (parameterNames == null) {
                continue;
            }

            TrackerItemDto issue = testCase.getIssue();
            for (String name : parameterNames) {
                List<TrackerItemDto> used = usedParameters.get(name);
                if (used == null) {
                    used = new ArrayList<TrackerItemDto>();
                    usedParameters.put(name, used);
                }

                // A test case using a name is added once per name; the same issue passed twice
                // appears twice.
                used.add(issue);
            }
        }

        return usedParameters;
    }

    /**
     * Warm-up (i.e. pre-fetch) the test-step caches in an optimal manner
     */
    private static void warmupCaches(Collection<TrackerItemDto> testCases, ApplicationContext ctx) {
        TestStepReferenceResolverCache.getInstance(ctx).warmupCache(testCases);
    }

    public Map<String, List<TrackerItemDto>> getUsedParameterNames() {
        List<TrackerItemDto> testCases = getTestCases();
        // Warms the step caches for all test cases at once before parameter names are collected
        // case by case.
        warmupCaches(testCases, ctx);
        return collectUsedParameters(TestCase.cast(testCases, user, ctx), ctx);
    }

    /** Removes the duplicates from the list of issues.
    * IMPORTANT - acts on the client's data structure, i.e. the client should give a {@link ArrayList} to keep
    * the stuff fast.
    */
    public static void removeDuplicateIssues(List<TrackerItemDto> issues) {
        Iterators.removeIf(issues.iterator(), new Predicate<TrackerItemDto>() {
            // Each call gets its own predicate, so the seen-id set is fresh and the first
            // occurrence of each id is kept.
            private Set<Integer> appearedIds = new HashSet<Integer>();
            @Override
            public boolean apply(TrackerItemDto input) {
                Integer id = input.getId();
                if (appearedIds.contains(id)) {
                    return true; // i.e. 'delete it'
                }
                appearedIds.add(id);
                return false;
            }
        });
    }

}
