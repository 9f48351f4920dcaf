/*
 * Shared fixture for SecurityFilter tests. After the parent setup, onSetUp creates a new mock
 * response, filter chain and filter config for each test, then builds and initializes the filter,
 * so subclasses can call doFilter directly.
 */
package com.oblavel.codebeamer.security.test;

import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.MockObjectFactory;

import javax.servlet.Filter;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Base class for SecurityFilter tests
 */

public abstract class AbstractSecurityFilterTests extends AbstractPrepopulatedDataTests {
	protected MockHttpServletResponse response;

	protected MockFilterChain filterChain;
	protected MockFilterConfig filterConfig;
	protected Filter filter;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		response = MockObjectFactory.createHttpServletResponse();
		filterChain = new MockFilterChain();
		filterConfig = MockObjectFactory.createFilterConfig(getApplicationContext());
		
		filter = new SecurityFilter();
		// init runs before any doFilter call, matching the servlet filter lifecycle, so the filter
		// can read its settings from the config built above.
		filter.init(filterConfig);
	}
	
	/**
	 * A MockFilterChain records a request and response only when it is invoked, so both staying
	 * null shows the filter stopped the request.
	 */
	public static void assertFilterChainNotCalled(MockFilterChain mockFilterChain) {
		assertNull("Filter-chain must not be called!",
				mockFilterChain.getRequest());
		assertNull("Filter-chain must not be called!",
				mockFilterChain.getResponse());
	}
	
}
