/*
 * Puts a SecurityFilter, set up from a mock filter config, in front of a request that has servlet
 * path "/mockServlet" and a crawler user-agent. With only a plain parameter the filter must not
 * answer 401. Once a "d-<number>-p" parameter is added it must answer 401.
 */
package com.oblavel.codebeamer.security.test;

import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.servlet.Filter;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RobotRequestsTests extends AbstractCodeBeamerTests {

	protected Filter filter;
	protected MockFilterConfig filterConfig;
	protected MockHttpServletRequest request;
	protected MockHttpServletResponse response;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		request = new MockHttpServletRequest(MockObjectFactory.createServletContext());
		request.setServletPath("/mockServlet");

		response = MockObjectFactory.createHttpServletResponse();

		filterConfig = MockObjectFactory.createFilterConfig(getApplicationContext());
		filter = new SecurityFilter();
		// init must run before doFilter; the config is built from the test application context.
		filter.init(filterConfig);
	}

	public void testWetherAuthorized() throws Exception {
		request.addHeader("user-agent", " crawler ");
		request.addParameter("dummy", "1");

		filter.doFilter(request, response, new MockFilterChain());
		assertFalse(401 == response.getStatus());

		// Math.abs of a random int gives a parameter name such as "d-1234-p". The request still
		// carries the crawler header and the "dummy" parameter from the first pass.
		request.addParameter("d-" + Math.abs(TestObjectFactory.nextRandomInt()) + "-p", "2");
		// A new response is used so the status written by the first pass cannot affect the 401
		// check.
		response = MockObjectFactory.createHttpServletResponse();

		filter.doFilter(request, response, new MockFilterChain());
		assertEquals(401, response.getStatus());
	}

}
