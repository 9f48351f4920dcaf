package com.oblavel.codebeamer.struts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

class ActionUtilsTest {

	@Test
	void parametersGoAfterQuestionMarkOrAmpersand() {
		assertEquals("/tracker/list.spr?tab=mine", ActionUtils.appendParam("/tracker/list.spr", "tab=mine"));
		assertEquals("/tracker/list.spr?tab=mine&page=2", ActionUtils.appendParam("/tracker/list.spr?tab=mine", "page=2"));
		// A trailing '?' gets no second separator.
		assertEquals("/tracker/list.spr?page=2", ActionUtils.appendParam("/tracker/list.spr?", "page=2"));

		// A blank parameter leaves the URL as it is.
		assertEquals("/tracker/list.spr", ActionUtils.appendParam("/tracker/list.spr", " ", true));
		// The value is URL-encoded, a space to '+' and '&' to %26, so it cannot split into two
		// parameters.
		assertEquals("/login.spr?CB_TOKEN=a+b%26c", ActionUtils.appendParam("/login.spr", "CB_TOKEN", "a b&c"));
	}

	@Test
	void forwardWithParameterIsANewForward() {
		ActionForward configured = new ActionForward("success", "/docs/notifications.do", false);

		// true makes the result a redirect.
		ActionForward result = ActionUtils.appendParam(configured, "doc_id", "12", true);

		assertEquals("/docs/notifications.do?doc_id=12", result.getPath());
		assertEquals("success", result.getName());
		assertTrue(result.getRedirect());
		// The configured forward is shared by all requests; appendParam returns a new one and
		// leaves this one unchanged.
		assertEquals("/docs/notifications.do", configured.getPath());
		assertFalse(configured.getRedirect());
	}
}
