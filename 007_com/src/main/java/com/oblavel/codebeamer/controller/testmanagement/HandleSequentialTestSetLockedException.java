/*
 * Handles SequentialTestSetLocked thrown by any controller and answers in one of two ways. For
 * AJAX requests it writes a localized message naming the lock holder and the locked test case,
 * with HTTP 409. For other requests it stores the exception in the session and redirects to the
 * locked test set's page.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.SequentialTestSetLocked;
import com.oblavel.codebeamer.manager.testmanagement.TestRunConcurrencyManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.util.HtmlUtils;

/**
 * Handles the SequentialTestSetLocked exception.
 */
@ControllerAdvice
public class HandleSequentialTestSetLockedException {

	@ExceptionHandler({ SequentialTestSetLocked.class })
	public String handleSequentialTestSetLocked(HttpServletRequest request, HttpServletResponse response, SequentialTestSetLocked sequentialLocked)
			throws IOException {
		boolean isAjax = ControllerUtils.isAjaxRequest(request);
		if (isAjax) {
			SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			TestRunConcurrencyManager.TestCaseLock lock = sequentialLocked.getLock();
			// init everything so we can escape it
			lock.init(request);

			// Both values are HTML-escaped before they go into the message, and String.valueOf
			// renders a missing user or test case as "null".
			String msg = resolver.getMessage("testrunner.sequential.locked.by.somebody.else",
					HtmlUtils.htmlEscape(String.valueOf(lock.getUser())),
					HtmlUtils.htmlEscape(String.valueOf(lock.getTestCaseIssue())));

			// 409 Conflict tells the AJAX caller that another user holds the lock.
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().print(msg);
			// The body has already been written, so no view name is returned.
			return null;
		}

		Integer testSetId = sequentialLocked.getLock().getTestSetId();

		// getSession(true) creates a session if none exists, so the exception is still there when
		// the redirected request arrives.
		request.getSession(true).setAttribute("sequentialTestSetLocked", sequentialLocked);
		// A TrackerItemDto is built from the id alone, only to produce the test set's link.
		return "redirect:" + new TrackerItemDto(testSetId).getUrlLink();
	}

}
