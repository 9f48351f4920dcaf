package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.springframework.context.ApplicationContext;

/**
 * The Test Set Run wraps a Test Run ticket that refers to a certain Test Set ticket.
 */
public class TestSetRun extends TestRun {

	/**
	 * Adds no behaviour of its own; all logic comes from TestRun.
	 */
	public TestSetRun(TrackerItemDto delegate, UserDto user, ApplicationContext applicationContext) {
		super(delegate, user, applicationContext);
	}

}
