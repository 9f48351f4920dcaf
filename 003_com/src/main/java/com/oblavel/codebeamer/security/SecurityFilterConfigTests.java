/*
 * Loads a test XML resource into a SecurityFilterConfig and checks what it parsed: the plain URL
 * settings, the joined URL patterns, the three URL action entries, and one component found both by
 * its id and by a URL built from its pattern.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class SecurityFilterConfigTests extends AbstractCodeBeamerTests {

	public void testConfigLoading() throws Exception {
		final SecurityFilterConfig config = new SecurityFilterConfig();
		config.load(getClass().getResourceAsStream("/com/oblavel/codebeamer/security/testSecurityFilter.xml"));
		
		assertEquals("/login.do", config.loginUrl);
		assertEquals("/authentication/smLogin", config.smLoginUrl);
		assertEquals("/sysadmin.do", config.urlsWithDefaultLogin);
		assertEquals("/permissionDenied.do", config.permissionDeniedUrl);
		assertEquals("(/logout\\.do)|(/signin\\.do)|(/low_licenses\\.do)", config.unfilteredUrls);
		assertEquals("(/login\\.do)|(/lostPassword\\.do)|", config.filteredUrlsWithoutLogin);
		
		// The map is keyed by the path string exactly as written in the XML, so entries with the
		// same path overwrite each other; a count of three means three distinct paths.
		assertEquals(3, config.urlPermissions.size());
		UrlFilterProperties urlFilterProperties = config.getUrlFilterProperties("/proj/create/newProject.do");
		assertNotNull(urlFilterProperties);
		assertEquals("system_project_create", urlFilterProperties.getPermission());
		assertEquals("create.project.permission.denied", urlFilterProperties.getErrorMessageKey());
		
		urlFilterProperties = config.getUrlFilterProperties("/sysadmin/sendMailToAccounts.do");
		assertNotNull(urlFilterProperties);
		// Compared as collections because setPermission joins a HashSet, so the order of the
		// permissions is not fixed.
		assertEqualCollections(StringUtils.split("sysadmin,alpha,beta", ","), Arrays.asList(StringUtils.split(urlFilterProperties.getPermission(), ",")));
		assertEquals("sysadmin.permission.denied", urlFilterProperties.getErrorMessageKey());
		
		urlFilterProperties = config.getUrlFilterProperties("/proj/summary.do");
		assertNotNull(urlFilterProperties);
		assertEquals("any", urlFilterProperties.getPermission());
		assertEquals("proj.visit.permission.denied", urlFilterProperties.getErrorMessageKey());
		
		final ComponentFilterProperties componentFilterProperties = config.getComponentFilterPropertiesByKey("builds");
		assertNotNull(componentFilterProperties);
		assertEquals("builds", componentFilterProperties.getId());
		assertTrue(StringUtils.isNotBlank(componentFilterProperties.getUrlPattern()));
		assertTrue(StringUtils.isNotBlank(componentFilterProperties.getViewName()));
		assertTrue(StringUtils.isNotBlank(componentFilterProperties.getBody()));
		
		final String url = StringUtils.replace(componentFilterProperties.getUrlPattern(), "*", "sometext");
		final ComponentFilterProperties moduleFilterProperties2 = config.getComponentFilterPropertiesByUrl(url);
		assertNotNull(moduleFilterProperties2);
		// Lookup by URL returns the first match in HashMap order, so this holds only while no
		// other component pattern matches this URL.
		assertEquals(moduleFilterProperties2, componentFilterProperties);
	}
}
