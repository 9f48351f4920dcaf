package com.oblavel.codebeamer.manager.testmanagement.coverage;

import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Test coverage data of one requirement (tracker item).
 */
public class TestCoverageItem {

    /**
     * Test coverage statuses of a test run.
     */
    public static enum CoverageStatus {
        /**
         * Three statuses have no TestRunResult, so fromTestRunResult can never return them. NotRun
         * is also the fallback for anything unknown.
         */
        NotCovered(null), //
        Incomplete(null), //
        Passed(TestRunResult.PASSED), //
        /**
         * "Partly passed" is needed because capitalising a resolution such as "PARTLY PASSED"
         * gives "Partly passed", not the constant name.
         */
        PartlyPassed(TestRunResult.PARTLY_PASSED, "Partly passed"), //
        Failed(TestRunResult.FAILED), //
        Blocked(TestRunResult.BLOCKED), //
        NotRun(null);

        private static final Logger logger = Logger.getLogger(CoverageStatus.class);
        /**
         * Resolution names are compared to this. It defaults to the constant name, so the name in
         * the resolution has to match it after capitalisation.
         */
        private String resolutionName = name();
        private TestRunResult testRunResult;


        private CoverageStatus(TestRunResult testRunResult) {
            this.testRunResult = testRunResult;
        }

        private CoverageStatus(TestRunResult testRunResult, String resolutionName) {
            this.testRunResult = testRunResult;
            this.resolutionName = resolutionName;
        }

        /**
         * Returns the coverage status message code.
         *
         * @return the message code
         */
        public String getMessageCode() {
            // For example, PartlyPassed gives "tracker.coverage.status.partlypassed.label".
            return "tracker.coverage.status." + name().toLowerCase() + ".label";
        }

        public TestRunResult asTestRunResult() {
            return testRunResult;
        }

        /**
         * Returns a CoverageStatus enumeration that matches the resolution's name.
         *
         * @param resolution the resolution to parse
         * @return the CoverageStatus status, or NotRun if there is no match
         */
        public static CoverageStatus fromResolution(NamedDto resolution) {
            // A missing resolution, or one with id 0, counts as NotRun.
            if (resolution == null || Integer.valueOf(0).equals(resolution.getId())) {
                return CoverageStatus.NotRun;
            }

            // Lower-cases the name and then capitalises the first letter, for example "PASSED"
            // becomes "Passed". Multi-word constant names such as NotCovered can never match this
            // way.
            String name = StringUtils.capitalize(resolution.getName().toLowerCase());
            for (CoverageStatus e : CoverageStatus.values()) {
                if (name.equals(e.resolutionName)) {
                    return e;
                }
            }
            logger.warn("Can not find CoverageStatus for unknown resolution value:<" + name + ">");
            return NotRun;
        }

        /**
         * Returns a CoverageStatus enumeration that matches the test run results enum value.
         *
         * @param testRunResult the value to parse
         * @return the CoverageStatus status, or NotRun if null
         */
        public static CoverageStatus fromTestRunResult(TestRunResult testRunResult) {
            if (testRunResult != null) {
                for (CoverageStatus e : CoverageStatus.values()) {
                    if (testRunResult.equals(e.testRunResult)) {
                        return e;
                    }
                }
            }
            return NotRun;
        }
    }


    private int total;
    private int failed;
    private int blocked;
    private int passed;
    private int partlyPassed;
    private int notCovered;

    /**
     * Constructs a new object with multiple test coverage status data
     *
     * @param total total number of tracker items
     * @param failed number of failed tracker items
     * @param blocked number of blocked tracker items
     * @param passed number of passed tracker items
     * @param partlyPassed number of partly passed tracker items
     * @param notCovered number of tracker items without any covering test case
     *
     */
    public TestCoverageItem(int total, int failed, int blocked, int passed, int partlyPassed, int notCovered) {
        this.total = total;
        this.failed = failed;
        this.blocked = blocked;
        this.passed = passed;
        this.partlyPassed = partlyPassed;
        this.notCovered = notCovered;
    }

    /**
     * Constructs a new object with test coverage status data
     *
     * @param total total number of tracker items
     * @param failed number of failed tracker items
     * @param blocked number of blocked tracker items
     * @param passed number of passed tracker items
     * @param partlyPassed number of partly passed tracker items
     *
     */
    public TestCoverageItem(int total, int failed, int blocked, int passed, int partlyPassed) {
        this(total, failed, blocked, passed, partlyPassed, 0);
    }

    /**
     * Returns one of the coverage statuses.
     * <ul>
     * <li>NotCovered when total is 0.</li>
     * <li>Incomplete when there are incomplete items.</li>
     * <li>Otherwise the combination of the passed, blocked, failed and partly passed results, using OR or AND.</li>
     * </ul>
     *
     * @param combineWithOr combine the results with OR if true; otherwise AND
     * @return the status
     * @see TestCoverageItem#getCoverageStatus()
     */
    public CoverageStatus getCoverageStatus(boolean combineWithOr) {
        // Zero total takes precedence over every other count.
        if (total == 0) {
            return CoverageStatus.NotCovered;
        }

        // Any item not accounted for by the four result counts makes the whole item Incomplete.
        // For example, total 5 with passed 3 and failed 1 leaves 1 incomplete.
        if (getIncomplete() > 0) {
            return CoverageStatus.Incomplete;
        }

        // Each result counts once however many items share it. Only which results are present is
        // combined, not their counts.
        List<TestRunResult> results = new ArrayList<>();
        if (passed != 0) {
            results.add(TestRunResult.PASSED);
        }
        if (blocked != 0) {
            results.add(TestRunResult.BLOCKED);
        }
        if (failed != 0) {
            results.add(TestRunResult.FAILED);
        }
        if (partlyPassed != 0) {
            results.add(TestRunResult.PARTLY_PASSED);
        }

        TestRunResult combinedResult = CoverageUtils.computeCombination(results, combineWithOr);
        return CoverageStatus.fromTestRunResult(combinedResult);
    }

    /**
     * Returns one of the coverage statuses with the default combination strategy (AND).
     *
     * @return the status
     * @see TestCoverageItem#getCoverageStatus(boolean)
     */
    public CoverageStatus getCoverageStatus() {
        return getCoverageStatus(false);
    }

    public int getTotal() {
        return total;
    }

    public int getFailed() {
        return failed;
    }

    public int getBlocked() {
        return blocked;
    }

    public int getPassed() {
        return passed;
    }

    /**
     * Adds field by field, with no overflow check. A null argument is ignored.
     */
    public void add(TestCoverageItem other) {
        if (other == null) {
            return;
        }
        this.total += other.getTotal();
        this.failed += other.getFailed();
        this.blocked += other.getBlocked();
        this.passed += other.getPassed();
        this.partlyPassed += other.getPartlyPassed();
        this.notCovered += other.getNotCovered();
    }

    public int getNotCovered() {
        return notCovered;
    }

    /**
     * Derived, not stored: total minus passed, failed, blocked and partly passed. notCovered is
     * not subtracted. It can go negative if the counts exceed the total.
     */
    public int getIncomplete() {
        return this.total - this.passed - this.failed - this.blocked - this.partlyPassed;
    }

    public int getPartlyPassed() {
        return partlyPassed;
    }

    public void setPartlyPassed(int partlyPassed) {
        this.partlyPassed = partlyPassed;
    }

    @Override
    public String toString() {
        return "TestCoverageItem [total=" + total + ", failed=" + failed + ", blocked=" + blocked + ", passed="
                + passed + ", partlyPassed=" + partlyPassed + ", notCovered=" + notCovered + "]";
    }

}
