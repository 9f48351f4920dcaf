/*
 * Integration tests that run the website filter against a stored project whose random key name
 * becomes the first label of a "<key>.sites.example" host. That host has two dots, so requests are
 * resolved to the project and its "www" artifacts. Each test builds artifacts under "www", sends
 * one request through the filter with a security filter and a mock chain behind it, and then
 * checks the forwarded URL and whether a 403 was set. A null forwarded URL means the filter let
 * the request go on down the chain.
 */
package com.dz.javaforge.filters.test;

import com.dz.javaforge.filters.WebsiteDisplayFilter;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.PassThroughFilterChain;

public class WebsiteDisplayFilterTests extends AbstractProjectPersistenceTests {
	private static final Logger logger = Logger.getLogger(WebsiteDisplayFilterTests.class);
	
	private static final String INDEX_FILE = "index.html";
	
	private MockHttpServletRequest  request;
	private MockHttpServletResponse response;
	private FilterChain             filterChain;
	private MockFilterConfig        filterConfig;
	private Filter                  filter;
	
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		// set the project's key name once for all tests
		getProject().setKeyName(StringUtils.strip(TestObjectFactory.getRandomString(), "-"));
		// The strip removes only leading and trailing dashes, and the update stores the key so
		// findByKeyName can match the host's first label.
		projectDao.update(getProject());
	}
	

	/**
	 * Each test gets a fresh request, response and filter instance, so the forward and status
	 * checks start from a clean state.
	 */
	protected void onSetUp() throws Exception {
		super.onSetUp();
		
		request         = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
		response        = MockObjectFactory.createHttpServletResponse();
		filterConfig    = MockObjectFactory.createFilterConfig(getApplicationContext());
		
		Filter securityFilter = new SecurityFilter();
		securityFilter.init(filterConfig);

		filter          = new WebsiteDisplayFilter();
		filter.init(filterConfig);
		
		filterChain     = new PassThroughFilterChain(securityFilter, new MockFilterChain());
		
		// Set for every test and cleared in onTearDown so the anonymous-user setting does not
		// carry over to other tests.
		Config.setAnonymousUser(getProjectAdmin());
	}
	

	protected void onTearDown() throws Exception {
		Config.setAnonymousUser(null);
		
		super.onTearDown();
	}


	public void testExistingIndexUnderWwwDir() throws Exception {
		ArtifactDto wwwDir = findWwwDir();
		ArtifactDto index = createArtifact(1, "index.html", wwwDir);
		assertNotNull(index);
		
		// Only the host is set here, so the expected index.html forward depends on the default
		// request URI reducing to an empty path.
		request.setServerName(getHostName());
		filter.doFilter(request, response, filterChain);
		
		assertFalse(HttpServletResponse.SC_FORBIDDEN == response.getStatus());
		
		final String forwardedUrl = response.getForwardedUrl();
		final String expectedUrl = "/displayDocument/" + response.encodeURL( index.getName() ) +  "?doc_id=" + index.getId();
		assertEquals(expectedUrl, forwardedUrl);		
	}


	public void testExistingIndexUnderWwwSubdir() throws Exception {
		ArtifactDto wwwDir = findWwwDir();
		ArtifactDto wwwImagesDir = createArtifact(2, "images", wwwDir);
		ArtifactDto copyGif    = createArtifact(1, "copy.gif", wwwImagesDir);
		assertNotNull(copyGif);

		// Builds "<context>/images/copy.gif", which the filter splits into scope "www/images" and
		// name "copy.gif".
		String requestURI = request.getContextPath() + "/"+  wwwImagesDir.getName() + "/" + copyGif.getName();
		logger.info("requestURI <" + requestURI + ">");
		request.setRequestURI(requestURI);
		request.setServerName(getHostName());
		filter.doFilter(request, response, filterChain);
		
		assertFalse(HttpServletResponse.SC_FORBIDDEN == response.getStatus());
		
		final String forwardedUrl = response.getForwardedUrl();
		final String expectedUrl = "/displayDocument/" + response.encodeURL( copyGif.getName() ) +  "?doc_id=" + copyGif.getId();
		assertEquals(expectedUrl, forwardedUrl);		
	}


	public void testExistingSubdirUnderWwwSubdir() throws Exception {
		ArtifactDto wwwDir = findWwwDir();
		ArtifactDto testDir    = createArtifact(2, TestObjectFactory.getRandomString(), wwwDir);

		// The trailing slash is stripped by the filter, so the random name is looked up as a name
		// in scope "www" and the artifact's URL link is forwarded.
		String requestURI = request.getContextPath() + "/"+  testDir.getName() + "/";
		logger.info("requestURI <" + requestURI + ">");
		request.setRequestURI(requestURI);
		request.setServerName(getHostName());
		filter.doFilter(request, response, filterChain);
		
		assertFalse(HttpServletResponse.SC_FORBIDDEN == response.getStatus());
		
		assertEquals(testDir.getUrlLink(), response.getForwardedUrl());		
	}


	public void testExistingSubdirUnderWwwSubdirWithoutPermission() throws Exception {
		ArtifactDto wwwDir = findWwwDir();
		ArtifactDto testDir    = createArtifact(2, TestObjectFactory.getRandomString(), wwwDir);

		RoleDto role = getProjectCustomerRole();
		// Gives the customer role an empty permission list on the new artifact, so it is not
		// readable for a customer.
		artifactManager.setPermissions(testDir, role, new ArrayList(), true);
		
		// The request is rebuilt with the customer as principal, so the filter performs its lookup
		// as that user.
		request         = MockObjectFactory.createHttpServletRequest(getCustomer());
		
		String requestURI = request.getContextPath() + "/"+  testDir.getName() + "/";
		logger.info("requestURI <" + requestURI + ">");
		request.setRequestURI(requestURI);
		request.setServerName(getHostName());
		filter.doFilter(request, response, filterChain);
		
		assertEquals(HttpServletResponse.SC_FORBIDDEN, response.getStatus());
		
		// we expect access denied, and nothing should be forwarded
		assertNull(response.getForwardedUrl());		
	}


	public void testNonExistingIndexUnderWwwDir() throws Exception {
		ArtifactDto wwwDir = findWwwDir();
		ArtifactDto index = artifactDao.findByScopeAndName(getProject(), wwwDir, "index.html", false);
		if (index != null) {
			artifactDao.delete(index.getId());
		}
		
		request.setServerName(getHostName());
		filter.doFilter(request, response, filterChain);
		
		assertFalse(HttpServletResponse.SC_FORBIDDEN == response.getStatus());
		
		final String forwardedUrl = response.getForwardedUrl();
		// With no index artifact the filter returns true, nothing is forwarded and no 403 is set.
		assertNull(forwardedUrl, forwardedUrl);		
	}


	protected ArtifactDto findWwwDir() {
		// Looks for "www" with a null parent scope and creates it with 2 when it is absent, so
		// every test has a root folder to work under.
		ArtifactDto wwwDir = artifactDao.findByScopeAndName(getProject(), null, "www", false);
		if (wwwDir == null) {
			wwwDir = createArtifact(2, "www", null);
		}
		assertNotNull(wwwDir);
		return wwwDir;
	}


	protected String getHostName() {
		// Gives the two-dot host that makes the filter resolve the project key rather than pass
		// the request through.
		return getProject().getKeyName() + ".sites.example";
	}

}
