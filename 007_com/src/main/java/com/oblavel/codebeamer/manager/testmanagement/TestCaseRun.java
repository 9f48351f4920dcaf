/*
 * Test case variant of TestRun that adds no state or behaviour of its own.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.springframework.context.ApplicationContext;

/**
 * A Test Run representation for Test Cases.
 */
public class TestCaseRun extends TestRun {

    /**
     * All three arguments are passed unchanged to the TestRun constructor, and nothing is checked
     * here.
     */
    public TestCaseRun(TrackerItemDto delegate, UserDto user, ApplicationContext applicationContext) {
        super(delegate, user, applicationContext);
    }

}
