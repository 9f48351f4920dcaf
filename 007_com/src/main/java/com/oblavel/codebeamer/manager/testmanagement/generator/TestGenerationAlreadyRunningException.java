/*
 * Access-rights exception signalling that a test generation is already running, carrying the test
 * set run and the user who started it. Its message comes from a message resolver with both names
 * HTML-escaped, either through the static getMessage when there is no instance or through the
 * request-based getMessage, which resolves the message from the request.
 */
package com.oblavel.codebeamer.manager.testmanagement.generator;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.HtmlUtils;

/**
 * Exception used to signal that some other user is already running a test generation.
 * 
 */
public class TestGenerationAlreadyRunningException extends AccessRightsException {
	private TrackerItemDto testSetRun;
	private UserDto startedBy;

	public TestGenerationAlreadyRunningException() {
		super("Test Run Generation is already running!");
	}

	public TestGenerationAlreadyRunningException(TestRun testSetRun, UserDto starter) {
		this();
		// Stores the run's delegate item rather than the TestRun, so testSetRun must not be null
		// here.
		this.testSetRun = testSetRun.getDelegate();
		this.startedBy = starter;
	}

	public static String getMessage(SimpleMessageResolver simpleMessageResolver, TrackerItemDto testSetRun, UserDto starter) {
		// Names are HTML-escaped before insertion; a null item or user is passed to the resolver
		// as a null argument.
		return simpleMessageResolver.getMessage("testrunner.tests.are.being.generated",
				testSetRun == null ? null : HtmlUtils.htmlEscape(testSetRun.getName()), starter == null ? null : HtmlUtils.htmlEscape(starter.getName()));
	}

	public String getMessage(HttpServletRequest request) {
		return getMessage(SimpleMessageResolver.getInstance(request));
	}

	private String getMessage(SimpleMessageResolver simpleMessageResolver) {
		return getMessage(simpleMessageResolver, this.testSetRun, this.startedBy);
	}

	public TrackerItemDto getTestSetRun() {
		return testSetRun;
	}

	public UserDto getStartedBy() {
		return startedBy;
	}

	@Override
	public String toString() {
		return "TestGenerationAlreadyRunningException[testSetRun=" + testSetRun + ", startedBy=" + startedBy + "]";
	}
}
