package com.oblavel.codebeamer.persistence.test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.ResultPrinter;

/**
 * Will call the {@link AllPersistenceTests} several times.
 */
public class PersistenceStressTest {
    /**
     * How many times should {@link AllPersistenceTests} be called
     */
    public static final int STRESS_TEST_ITERATIONS = 10;

    /**
     * Runs every iteration eagerly while the suite is being built and prints the outcome, then
     * returns an empty suite; a failure or error in any iteration is raised from here instead, so
     * the runner reports the suite as failed.
     */
    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite("Stress test for: " + PersistenceStressTest.class.getName());

        //run the given tests many times, together with listeners print the results
        TestResult result = new TestResult();
        // Failures are collected in memory and printed once after the final iteration instead of
        // between iterations.
        OutputStream resultStream = new ByteArrayOutputStream();
        ResultPrinter printer = new ResultPrinter(new PrintStream(resultStream));
        result.addListener(printer);
        for (int i = 0; i < STRESS_TEST_ITERATIONS; i++) {
            System.out.println("\n\n======================================================");
            System.out.println("Running iteration " + (i + 1) + " of AllPersistenceTests");
            System.out.println("======================================================\n");
            // One shared TestResult collects failures from every iteration, so a flaky failure in
            // any round shows up in the summary.
            suite.runTest(AllPersistenceTests.suite(), result);
        }
        int count = 0;
        for (TestFailure failure : Collections.list(result.failures())) {
            printer.printDefect(failure, ++count);
        }
        for (TestFailure error : Collections.list(result.errors())) {
            printer.printDefect(error, ++count);
        }

        System.out.println("\n\nTest results:\n");
        System.out.println(resultStream.toString());
        System.out.println("======================================================\n");
        if (!result.wasSuccessful()) {
            throw new AssertionFailedError(result.failureCount() + " failures and " + result.errorCount() + " errors in " + STRESS_TEST_ITERATIONS + " iterations of AllPersistenceTests");
        }

        //no need to return anything meaningful
        return suite;
    }

}
