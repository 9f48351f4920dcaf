package com.oblavel.codebeamer.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseSetter;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.servlet.CodeBeamerDispatcher;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * Base of tests that call the application's URLs (/rest/..., *.spr, /remote-api) through web.xml's dispatcher
 * servlet (springdispatcher with dispatcher-servlet.xml) on the application context of
 * {@link ApplicationContextTestBase}. A call names its user as the security filter would set it.
 */
public abstract class DispatcherTestBase extends ApplicationContextTestBase {

	protected static final ObjectMapper JSON = new ObjectMapper();

	private static CodeBeamerDispatcher dispatcher;

	private static final List<AbstractEntityManagerImpl> LICENSED = new ArrayList<>();
	private static final List<LicenseCode> LICENCES = new ArrayList<>();
	private static Map<String, Boolean> features;

	@BeforeAll
	static void startDispatcher() throws Exception {
		dispatcher = new CodeBeamerDispatcher();
		dispatcher.setContextConfigLocation("/WEB-INF/dispatcher-servlet.xml");
		// The servlet name and configuration match springdispatcher in web.xml.
		dispatcher.init(new MockServletConfig(context.getServletContext(), "springdispatcher"));
	}

	@AfterAll
	static void stopDispatcher() {
		dispatcher.destroy();
		// LICENSED and LICENCES are parallel lists, so each manager gets back the licence saved at
		// the same index.
		for (int i = 0; i < LICENSED.size(); ++i) {
			LICENSED.get(i).setLicenseCode(LICENCES.get(i));
		}
		LICENSED.clear();
		LICENCES.clear();
		// Features are restored only if licenseModules replaced them.
		if (features != null) {
			((LicenseSetter) LicenseCodeImpl.getInstance()).setFeatures(features);
			features = null;
		}
	}

	/**
	 * Test helper: the managers of projects, trackers, items, documents and wiki pages see every module and product as licensed
	 * while the test class runs (no licence type is defined in the tree), and the installed licence has the modules of an ALM
	 * licence, which the request threads of a signed-in session ({@link WebTestServer}: its user holds an ALM licence) see
	 * through their licence view. Call it from a @BeforeAll.
	 */
	protected static void licenseModules() {
		// The features are replaced only on the first call, so the value later restored is the one
		// from before this class. setFeatures returns that earlier value.
		if (features == null) {
			Map<String, Boolean> modules = new TreeMap<>();
			for (String module : new String[] { "trackers", "CMDB", "documents", "wikispace", "scm", "reports", "forums", "TM", "RM", "Agile",
					"serviceDesk", "escalation", "trackerEscalation", "baselines", "documentBaselines", "branching", "workflow", "customWorkflow",
					"customTrackers", "trackerDocumentView", "reviews", "documentReview", "documentApproval", "projectRoles", "userGroups",
					"timeTracking", "chats", "trackerWordImport", "traceabilityMatrix" }) {
				modules.put(module, Boolean.TRUE);
			}
			features = ((LicenseSetter) LicenseCodeImpl.getInstance()).setFeatures(modules);
		}
		// Boolean methods return true only if their name starts with isEnabled or
		// hasProductLicense, so equals is false even for the proxy itself. getProductLicenses
		// returns this same proxy, which is also a ProductLicense. Int and long methods return 0,
		// and all others return null.
		LicenseCode all = (LicenseCode) Proxy.newProxyInstance(LicenseCode.class.getClassLoader(), new Class<?>[] { LicenseCode.class, ProductLicense.class },
				(proxy, method, args) -> {
					if (method.getReturnType() == boolean.class) {
						return Boolean.valueOf(method.getName().startsWith("isEnabled") || method.getName().startsWith("hasProductLicense"));
					}
					if ("getProductLicenses".equals(method.getName())) {
						return List.of(proxy);
					}
					return method.getReturnType() == int.class ? (Object) Integer.valueOf(0) : method.getReturnType() == long.class ? (Object) Long.valueOf(0L) : null;
				});
		for (String name : new String[] { "projectManager", "trackerManager", "trackerItemManager", "artifactManager", "wikiPageManager" }) {
			AbstractEntityManagerImpl manager = (AbstractEntityManagerImpl) getBean(name);
			LICENSED.add(manager);
			LICENCES.add(manager.getLicenseCode());
			manager.setLicenseCode(all);
		}
	}

	/** @return the system administrator the installation makes (the account with id 1) */
	protected static UserDto admin() {
		return ((UserDao) getBean("userDao")).findById(Integer.valueOf(1));
	}

	/**
	 * @param path the path under the context path, with its query string, e.g. /rest/item/1 or /xmlapi.spr
	 * @param contentType the type of the body, null without a body
	 */
	protected static MockHttpServletResponse call(UserDto user, String method, String path, String contentType, byte[] body) throws Exception {
		// The path is split at its first '?'. A path without a query keeps its whole text.
		String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : null;
		path = query != null ? path.substring(0, path.indexOf('?')) : path;

		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), method, "/cb" + path);
		request.setContextPath("/cb");
		// For example, /rest/item/1 gets servlet path /rest and path info /item/1. Other paths,
		// such as *.spr, become the whole servlet path.
		if (path.startsWith("/rest/")) {
			request.setServletPath("/rest");
			request.setPathInfo(path.substring("/rest".length()));
		} else {
			request.setServletPath(path);
		}
		if (query != null) {
			request.setQueryString(query);
			for (String parameter : query.split("&")) {
				// The limit of 2 keeps any '=' inside a value. A name without '=' gets the empty
				// value. Only values are URL-decoded.
				String[] nameValue = parameter.split("=", 2);
				request.addParameter(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
			}
		}
		if (body != null) {
			request.setContentType(contentType);
			request.setContent(body);
		}
		request.addHeader("Accept", "application/json");
		request.setUserPrincipal(user);
		// The user's session cache is set only for this call and cleared even if dispatching
		// throws, so the next call starts without it.
		SessionCache.setInstance(user != null ? new SessionCache(user) : null);

		MockHttpServletResponse response = new MockHttpServletResponse();
		try {
			dispatcher.service(request, response);
		} finally {
			SessionCache.setInstance(null);
		}
		return response;
	}

	/** A request that names no user (e.g. another system's webhook) through web.xml's security filter, then the dispatcher. */
	protected static MockHttpServletResponse filtered(MockHttpServletRequest request) throws Exception {
		// A new filter is made and initialised for each request.
		SecurityFilter filter = new SecurityFilter();
		filter.init(new MockFilterConfig(context.getServletContext(), "securityFilter"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, (req, res) -> dispatcher.service(req, res));
		return response;
	}

	/** A JSON call of the user; the body (a map or list) is written as JSON. */
	protected static MockHttpServletResponse json(UserDto user, String method, String path, Object body) throws Exception {
		return call(user, method, path, "application/json; charset=UTF-8", body != null ? JSON.writeValueAsBytes(body) : null);
	}

	/** A multipart upload of the user: one file, whose part is named as the file, with the text in UTF-8. */
	protected static MockHttpServletResponse upload(UserDto user, String path, String fileName, String text) throws Exception {
		// The boundary is "part", so the text must not contain a line starting with --part.
		String part = "--part\r\nContent-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--part--\r\n";
		return call(user, "POST", path, "multipart/form-data; boundary=part", part.getBytes(StandardCharsets.UTF_8));
	}

	/** @return the uri of what a JSON POST of the user created (answered 201) */
	protected static String create(UserDto user, String path, Map<String, Object> body) throws Exception {
		MockHttpServletResponse response = json(user, "POST", path, body);
		// If the status is not 201, the failure message shows the response body.
		assertEquals(201, response.getStatus(), response.getContentAsString());
		return (String) ((Map<?, ?>) read(response)).get("uri");
	}

	/** @return the id at the end of a uri */
	protected static Integer id(String uri) {
		// For example, /rest/item/12 gives 12. A uri without '/' is parsed whole.
		return Integer.valueOf(uri.substring(uri.lastIndexOf('/') + 1));
	}

	/** @return the JSON answer read into maps and lists */
	protected static Object read(MockHttpServletResponse response) throws Exception {
		return JSON.readValue(response.getContentAsByteArray(), Object.class);
	}
}
